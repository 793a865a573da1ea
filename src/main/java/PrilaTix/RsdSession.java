/*
 * Implements the driver session's calls over the embedded RSD scripts and the JIRA connection it
 * is given. Every script run goes through run, which loads the script by name and passes the
 * connection to it as the "connection" attribute. Connect, the table list and the column fallback
 * each run one system script with GET. The metadata calls build TableInfo and ColumnInfo2 values
 * from script rows or rsb:info items, while execute routes cached statements, DML and SELECTs to
 * their own engines. setConnectionInfo must come before any script run or column build, since both
 * read the connection.
 */
package PrilaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The driver session over the embedded RSD scripts: connect runs Sys_Connect, the tables come from Sys_Tables, a
 * table's columns from the rsb:info of its script, or from Sys_TableColumns (jiraadoListColumns) for Issues.
 * JIRA has no stored procedures and no transactions: commit and rollback only end the transaction state.
 */
public class RsdSession implements CancellableSession {
  private final DriverType type;
  private final TransactionInfo transaction = new TransactionInfo();
  private AbstractJiraConnection connection;
  private boolean connected;
  private boolean cancelled;
  private int timeout;

  public RsdSession(DriverType type) {
    this.type = type;
  }

  @Override
  public void setConnectionInfo(ConnectionInfo connection) {
    this.connection = (AbstractJiraConnection)connection;
    // The timeout is read from the connection only when its timeout property is set; otherwise it
    // stays 0. A connection that is not an AbstractJiraConnection throws ClassCastException at the
    // cast above.
    this.timeout = connection.getProperty("timeout") == null ? 0 : this.connection.getTimeout();
  }

  private RequestContext run(String script, String method, EntityMetadata inputs) throws QueryException {
    RsbScript rsd = RsbScript.load(script);
    if (rsd == null) {
      throw new QueryException("ScriptException", "The script [{0}] does not exist.", script);
    }
    // Each run gets a new attribute table, so the ops of one run never see values left by another;
    // the script's ops get this session's connection through the "connection" key.
    Hashtable<String, Object> attributes = new Hashtable<>();
    attributes.put("connection", this.connection);
    return rsd.run(method, inputs, attributes);
  }

  @Override
  public void connect() throws Exception {
    run("sys_connect.rsd", "GET", new EntityMetadata());
    // The flag is set only after the script returns, so a thrown error leaves the session
    // disconnected and the next activate tries to connect again.
    this.connected = true;
  }

  @Override
  public void disconnect() {
    this.connected = false;
  }

  @Override
  public void activate() throws Exception {
    if (!this.connected) {
      connect();
    }
  }

  @Override
  public DatabaseSession getParent() {
    return null;
  }

  @Override
  public boolean isConnected() {
    return this.connected;
  }

  @Override
  public TransactionInfo getTransactionInfo() {
    return this.transaction;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public void setIsolationLevel(int level) {
    this.transaction.setIsolationLevel(level);
  }

  @Override
  public void setAutoCommit(boolean value) {
    this.transaction.setAutoCommit(value);
  }

  @Override
  public void beginTransaction() {
    this.transaction.setActive(true);
  }

  @Override
  public void commit() {
    this.transaction.setActive(false);
  }

  @Override
  public void rollback() {
    this.transaction.setActive(false);
  }

  @Override
  public int getTimeout() {
    return this.timeout;
  }

  @Override
  public void setTimeout(int value) {
    this.timeout = value;
  }

  @Override
  public String[] getCatalogNames() {
    return new String[] { AbstractJiraConnection.DEFAULT_CATALOG };
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) {
    return new SchemaInfo[] { new SchemaInfo(AbstractJiraConnection.DEFAULT_CATALOG, "JIRA", null) };
  }

  @Override
  public SchemaObject[] getSchemaObjects(String schema) throws Exception {
    List<SchemaObject> objects = new ArrayList<>();
    // The schema argument is not consulted: every row of Sys_Tables becomes an object, named by
    // its TableName and typed by its Type column.
    for (ConfigSource row : run("sys_tables.rsd", "GET", new EntityMetadata()).getRows()) {
      objects.add(new SchemaObject(row.get("TableName"), row.get("Type")));
    }
    return objects.toArray(new SchemaObject[0]);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema) throws Exception {
    return listTables("TABLE");
  }

  @Override
  public TableInfo[] getViews(String catalog, String schema) throws Exception {
    return listTables("VIEW");
  }

  private TableInfo[] listTables(String kind) throws QueryException {
    List<TableInfo> tables = new ArrayList<>();
    // Sys_Tables is run again on every call. A row is kept when its Type matches the kind ignoring
    // case, so "view" matches a request for VIEW, and the TableInfo carries the kind as it was
    // asked for.
    for (ConfigSource row : run("sys_tables.rsd", "GET", new EntityMetadata()).getRows()) {
      if (kind.equalsIgnoreCase(row.get("Type"))) {
        tables.add(new TableInfo(row.get("CatalogName"), row.get("SchemaName"), row.get("TableName"), kind, null, null, false, null));
      }
    }
    return tables.toArray(new TableInfo[0]);
  }

  @Override
  public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception {
    List<ColumnInfo2> columns = new ArrayList<>();
    // A table with an embedded script takes its columns from that script's rsb:info; any other
    // table falls back to Sys_TableColumns, with the table name as its TableName input.
    RsbScript script = RsbScript.load(table + ".rsd");
    if (script != null) {
      for (EntityMetadata item : script.getInfo()) {
        boolean input = "input".equals(item.get("info:kind"));
        if (input) {
          // The item is marked before column() copies its attributes, so the pseudo column flag
          // ends up in the column's extra attributes.
          item.put("IsPseudoColumn", "true");
        }
        // The column's table is the script's title, which is null when the script has no rsb:info;
        // the ordinal is the list size before the add, so ordinals count from 0.
        columns.add(column(script.getTitle(), item.get("info:name"), item.get("info:type"), "true".equalsIgnoreCase(item.get("key")),
            item.get("info:desc"), item.get("references"), item, columns.size()));
      }
    } else {
      EntityMetadata inputs = new EntityMetadata();
      inputs.put("TableName", table);
      for (ConfigSource row : run("sys_tablecolumns.rsd", "GET", inputs).getRows()) {
        // Rows from Sys_TableColumns are always labelled with the table "Issues", whatever table
        // name was asked for.
        columns.add(column("Issues", row.get("ColumnName"), row.get("SystemDataType"), "true".equalsIgnoreCase(row.get("IsKey")),
            row.get("Description"), null, row, columns.size()));
      }
    }
    return columns.toArray(new ColumnInfo2[0]);
  }

  /** A column of an xs:type (string, integer, long, double, decimal, boolean, date, datetime, time). */
  private ColumnInfo2 column(String table, String name, String xsType, boolean key, String description, String reference,
      ColumnDefinition attributes, int ordinal) throws QueryException {
    // A null type counts as string, and matching ignores case: "DateTime" becomes datetime and
    // maps to TIMESTAMP with size 23 and 3 digits. Any type not listed, such as string, keeps
    // VARCHAR with the connection's default column size.
    String t = (xsType == null) ? "string" : xsType.toLowerCase();
    int sqlType = Types.VARCHAR;
    String typeName = "VARCHAR";
    int size = this.connection.getDefaultColumnSize();
    int digits = 0;
    switch (t) {
      case "integer": case "int": sqlType = Types.INTEGER; typeName = "INTEGER"; size = 10; break;
      case "long": sqlType = Types.BIGINT; typeName = "BIGINT"; size = 19; break;
      case "double": case "float": sqlType = Types.DOUBLE; typeName = "DOUBLE"; size = 15; digits = 15; break;
      case "decimal": sqlType = Types.DECIMAL; typeName = "DECIMAL"; size = 38; digits = 10; break;
      case "boolean": case "bool": sqlType = Types.BOOLEAN; typeName = "BOOLEAN"; size = 1; break;
      case "date": sqlType = Types.DATE; typeName = "DATE"; size = 10; break;
      case "datetime": sqlType = Types.TIMESTAMP; typeName = "TIMESTAMP"; size = 23; digits = 3; break;
      case "time": sqlType = Types.TIME; typeName = "TIME"; size = 8; break;
      default: break;
    }
    // Null values are skipped because a Hashtable throws NullPointerException on a null value;
    // info:default, for one, is null when the item writes no default.
    Hashtable<String, String> extra = new Hashtable<>();
    for (String k : attributes.getKeys()) {
      if (attributes.get(k) != null) {
        extra.put(k, attributes.get(k));
      }
    }
    // An empty or null reference is passed as null, and the column's default comes from the item's
    // or row's "default" attribute.
    return new ColumnInfo2(this.connection.getCatalog(), this.connection.getSchema(), null, null, table, name, sqlType, typeName,
        size, size, digits, 10, key ? 0 : 1, false, description, attributes.get("default"), key, ordinal, true,
        StringUtil.isEmpty(reference) ? null : reference, extra);
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema) {
    return new ProcedureInfo[0];
  }

  @Override
  public ParameterInfo[] getProcedureColumns(String catalog, String schema, String procedureName) {
    return new ParameterInfo[0];
  }

  @Override
  public ResultSet2 execute(QueryRequest request) throws Exception {
    // No parameters and a maxRows of -1, which select passes on unchanged as the result set's row
    // limit.
    return execute(request, new ArrayList<>(), -1);
  }

  @Override
  public ResultSet2 execute(QueryRequest request, List<BindParam> parameters, int maxRows) throws Exception {
    // A statement with a cache statement is run by CacheStatements before any type check. After
    // that, INSERT, UPDATE and DELETE go to SqlCommand, SELECT goes to select, and any other type
    // is an error.
    if (request.getStatement() != null && request.getStatement().getCacheStatement() != null) {
      return CacheStatements.execute(this.connection, request.getStatement(), parameters);
    }
    QueryStatement statement = request.getStatement();
    if (java.util.EnumSet.of(SqlCommandType.INSERT, SqlCommandType.UPDATE, SqlCommandType.DELETE).contains(statement.getType())) {
      return new SqlCommand(this.connection, this.connection).execute(statement);
    }
    if (statement.getType() != SqlCommandType.SELECT) {
      throw new QueryException("ExecutionException", "The session does not run {0} statements yet.", statement.getType());
    }
    return select(statement, parameters, maxRows);
  }

  /**
   * The one place a parsed SELECT's rows are produced. A SELECT of one table reads the table's pages from JIRA
   * (Executor: its script, jiraadoSelect); the steps JIRA does not apply run on the rows read (TableSelect). Joins,
   * GROUP BY, aggregates and subqueries are for the query planner, which plugs in here.
   */
  public ResultSet2 select(QueryStatement statement, List<BindParam> parameters, int maxRows) throws Exception {
    SelectQuery query = (SelectQuery)statement.getQuery();
    // Parameters are bound before the planner check, so the planner path and the single-table path
    // both see the bound values.
    NamedParam.bind(query.getNamedParams(), parameters);
    if (QueryPlanner.needsPlan(query)) {
      // The planner reads each table it needs by calling select again with a single-table read
      // statement and no row limit (-1), then wraps the rows under the table's name.
      return new QueryPlanner((t, request) -> RowSource.of(select(read(t), parameters, -1), t.getName()), this.connection).execute(query);
    }
    // Reached only when the planner declined the query; any shape the single-table path below
    // cannot run is rejected here.
    if (query.getFrom() == null || query.isMultiTable() || query.getFrom().getSubquery() != null || !query.getGroupBy().isEmpty()
        || query.getHaving() != null) {
      throw new QueryException("ExecutionException", "The statement needs the query planner: [{0}].", statement.getText());
    }
    String table = query.getFrom().getName();
    TableMetadata columns = this.connection.getColumnsForTable(null, null, table, true);
    // The rewrite changes the statement in place before the statement is handed to the Executor.
    if (statement.needsRewrite()) {
      new ConvertToCastRewriter(table).rewrite(statement);
    }
    TableSelect select = new TableSelect(query, columns);
    // The Executor returns the first page of rows that the table's script reads from JIRA; later
    // pages hang off it through getNextPage.
    Batch page = new Executor(this.connection, statement).execute(new QueryRequest(statement, 1), parameters, 0, null,
        new Hashtable<String, String>(), 0, CallType.CALL_TABLE_DATA);
    // When TableSelect has steps JIRA did not apply, every page is fetched and gathered into one
    // list before apply runs, so those steps see all rows; otherwise the pages go to the result
    // set unchanged.
    if (select.needsRows()) {
      List<ColumnDefinition> rows = new ArrayList<>();
      for (Batch b = page; b != null; b = b.getNextPage()) {
        rows.addAll(b.getRows());
      }
      page = new Batch(select.apply(rows));
    }
    return new QueryResultSet(page, query, this.connection, null, maxRows, true, false, true);
  }

  /**
   * The read of one table for the query planner: its columns and the pseudo columns that the conditions it is handed
   * give values to (a join on Roles' ProjectId), with those conditions.
   */
  private QueryStatement read(FromClause table) throws Exception {
    // For Roles handed a condition ProjectId = 5, this builds SELECT *, [ProjectId] FROM [Roles];
    // pseudo columns that the condition does not name are left out.
    StringBuilder sql = new StringBuilder("SELECT *");
    for (ColumnInfo2 c : this.connection.getColumnsForTable(null, null, table.getName(), true).getColumns()) {
      if (TableSelect.isPseudo(c) && names(table.getWhere(), c.getColumnName())) {
        sql.append(", [").append(c.getColumnName()).append(']');
      }
    }
    QueryStatement read = QueryStatement.parse(sql.append(" FROM [").append(table.getName()).append(']').toString());
    ((SelectQuery)read.getQuery()).setWhere(table.getWhere());
    return read;
  }

  private static boolean names(AbstractSqlExpression condition, String column) {
    // The walk goes down both sides of BooleanExpr nodes; a comparison counts only when its left
    // side names the column, compared ignoring case.
    if (condition instanceof BooleanExpr) {
      return names(((BooleanExpr)condition).getLeft(), column) || names(((BooleanExpr)condition).getRight(), column);
    }
    return condition instanceof Comparison && column.equalsIgnoreCase(((ColumnRef)((Comparison)condition).getLeft()).getName());
  }

  @Override
  public void cancel() {
    // The flag is only recorded here: isCancelled reports it, and closeCursor or reset clears it.
    this.cancelled = true;
  }

  @Override
  public void cancelStatement() {
    this.cancelled = true;
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  @Override
  public void closeCursor() {
    this.cancelled = false;
  }

  @Override
  public void reset() {
    this.cancelled = false;
    // reset also ends any open transaction, the same way commit and rollback do.
    this.transaction.setActive(false);
  }

  @Override
  public DatabaseSession duplicate() {
    // The copy shares the connection but starts disconnected, with a new transaction state and no
    // cancel flag. Its timeout is read again from the connection, so a value set with setTimeout
    // is not carried over.
    RsdSession copy = new RsdSession(this.type);
    copy.setConnectionInfo(this.connection);
    return copy;
  }
}
