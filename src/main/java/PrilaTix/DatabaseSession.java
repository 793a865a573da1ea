package PrilaTix;

import java.util.List;

/**
 * Represents a session on a database.
 */
public interface DatabaseSession extends SessionBase {

	/**
	 * Gets the transaction info associated with the session.
	 * 
	 * @return A {@link TransactionInfo} reference.
	 */
	TransactionInfo getTransactionInfo();

	/**
	 * Sets the connection info based on which the database connected.
	 * 
	 * @param cnn
	 *            A {@link ConnectionInfo} reference to the connection info.
	 */
	void setConnectionInfo(ConnectionInfo cnn);

	/**
	 * Returns true if the session is already connected; false otherwise.
	 * 
	 * @return True if the session is already connected; false otherwise.
	 * @throws Exception Throws if any error occurs.
	 */
	boolean isConnected() throws Exception;

	/**
	 * Sets the auto-commit of the session.
	 * 
	 * @param value
	 *            The auto-commit value.
	 * @throws Exception Throws if any error occurs.
	 */
	void setAutoCommit(boolean value) throws Exception;

	/**
	 * Begins a transaction, after all the updates and queries, can be
	 * committed or rolled-back.
	 * 
	 * @throws Exception Throws if any error occurs.
	 */
	void beginTransaction() throws Exception;

	/**
	 * All the actions inside the transaction, are commited at once.
	 * 
	 * @throws Exception Throws if any error occurs.
	 */
	void commit() throws Exception;

	/**
	 * All the actions inside the transaction, are rolled-back at once.
	 * 
	 * @throws Exception Throws if any error occurs.
	 */
	void rollback() throws Exception;

	/**
	 * Gets the SQL command execution timeout value.
	 * 
	 * @return SQL command execution timeout value.
	 * @throws Exception Throws if any error occurs. 
	 */
	int getTimeout() throws Exception;

	/**
	 * Sets the SQL command execution timeout value.
	 * 
	 * @param value SQL command execution timeout value.
	 * @throws Exception Throws if any error occurs. 
	 */
	void setTimeout(int value) throws Exception;

	/**
	 * Gets the names of the catalogs in the database.
	 * 
	 * @return An array of catalog names.
	 * @throws Exception Throws if any error occurs. 
	 */
	String[] getCatalogNames() throws Exception;

	/**
	 * Gets an array of schema objects in the database.
	 * 
	 * @param schema
	 *            Name of the schema.
	 * @return An array of schema objects in the database.
	 * @throws Exception Throws if any error occurs. 
	 */
	SchemaObject[] getSchemaObjects(String schema) throws Exception;

	/**
	 * Gets an array of tables' name and other information from the database.
	 * 
	 * @param catalog
	 *            Name of the catalog.
	 * @param schema
	 *            Name of the schema.
	 * @return An array of tables' name and other information from the database.
	 * @throws Exception Throws if any error occurs. 
	 */
	TableInfo[] getTables(String catalog, String schema) throws Exception;

	/**
	 * Gets an array of views' name and other information from the database.
	 * 
	 * @param catalog
	 *            Name of the catalog.
	 * @param schema
	 *            Name of the schema.
	 * @return An array of views' name and other information from the database.
	 * @throws Exception Throws if any error occurs. 
	 */
	TableInfo[] getViews(String catalog, String schema) throws Exception;

	/**
	 * Gets an array of columns' name and other information in a table/view.
	 * 
	 * @param catalog
	 *            Name of the catalog.
	 * @param schema
	 *            Name of the schema.
	 * @param table
	 *            Name of the table/view.
	 * @return An array of columns' name and other information.
	 * @throws Exception Throws if any error occurs. 
	 */
	ColumnInfo2[] getColumns(String catalog, String schema, String table)
			throws Exception;

	/**
	 * Gets a list of information on procedures.
	 * 
	 * @param catalog
	 *            Name of the catalog.
	 * @param schema
	 *            Name of the schema.
	 * @return A list of information on procedures.
	 * @throws Exception Throws if any error occurs. 
	 */
	ProcedureInfo[] getProcedures(String catalog, String schema)
			throws Exception;

	/**
	 * Returns the column information of a specified procedure.
	 * 
	 * @param catalog
	 *            Name of the catalog.
	 * @param schema
	 *            Name of the schema.
	 * @param procedureName
	 *            The procedure name to retrieve.
	 * @return Information that related to a procedure.
	 * @throws Exception Throws if any error occurs. 
	 */
	ParameterInfo[] getProcedureColumns(String catalog,
			String schema, String procedureName) throws Exception;

	/**
	 * Execute to get a recordset.
	 * 
	 * @param request
	 *            A {@link QueryRequest} representing the query to execute.
	 * @return A {@link ResultSet2} represents results.
	 * @throws Exception Throws if any error occurs. 
	 */
	ResultSet2 execute(QueryRequest request) throws Exception;

	/**
	 * Execute to get a recordset.
	 * 
	 * @param request
	 *            A {@link QueryRequest} representing the query to execute.
	 * @param parameters
	 *            List of parameters accompanying the command.
	 * @param maxRows
	 *            Maximum number of rows to return.
	 * @return A {@link ResultSet2} represents results.
	 * @throws Exception Throws if any error occurs. 
	 */
	ResultSet2 execute(QueryRequest request,
			List<BindParam> parameters, int maxRows) throws Exception;

	/**
	 * Cancels the current active query in the session.
	 * 
	 * @throws Exception Throws if any error occurs. 
	 */
	void cancel() throws Exception;

	/**
	 * Closes the cursor in the session.
	 * 
	 * @throws Exception Throws if any error occurs. 
	 */
	void closeCursor() throws Exception;

	/**
	 * Resets the session.
	 * 
	 * @throws Exception Throws if any error occurs. 
	 */
	void reset() throws Exception;

	/**
	 * Duplicates the session object.
	 * 
	 * @return DatabaseSession object.
	 * @throws Exception Throws if any error occurs. 
	 */
	DatabaseSession duplicate() throws Exception;

	/** Runs the request; the rows are read one at a time. */
	default ResultSet2 executeQuery(QueryRequest request, java.util.List<ParameterValue> parameters, int maxRows) throws Exception {
		// A null list becomes an empty one; otherwise the values are copied into a new list, so
		// the callee never alters the caller's list. ParameterValue must stay a subtype of
		// BindParam for this copy to compile.
		return execute(request, (parameters == null) ? new java.util.ArrayList<>() : new java.util.ArrayList<BindParam>(parameters), maxRows);
	}

	/** Runs a parsed statement with parameter values and a row limit. */
	default ResultSet2 execute(QueryStatement statement, java.util.List<BindParam> parameters, int maxRows) throws Exception {
		// Wraps the statement in a QueryRequest and delegates to the list-based execute overload.
		return execute(new QueryRequest(statement, 1), parameters, maxRows);
	}
}
