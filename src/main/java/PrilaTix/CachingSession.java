/*
 * Wraps a DatabaseSession and passes every call through, except table, view and column lookups,
 * which are answered from the connection's MetadataStore when it holds them. On a miss the wrapped
 * session is asked and its answer is put in the store for later calls. Without a connection
 * nothing is stored and each lookup goes to the wrapped session. duplicate wraps a duplicate of
 * the inner session with the same connection, so both copies share one store.
 */
package PrilaTix;

import java.util.List;

/**
 * A session that serves tables, views and columns from the connection's metadata store (CacheMetadata), asking the
 * session it wraps only for what is not stored yet; everything else goes to the wrapped session.
 */
public class CachingSession implements DatabaseSession {
  /**
   * Source of the MetadataStore; the one-argument constructor leaves it null, which turns caching
   * off.
   */
  private final AbstractJiraConnection connection;
  private final DatabaseSession session;

  public CachingSession(AbstractJiraConnection connection, DatabaseSession session) {
    this.connection = connection;
    this.session = session;
  }

  public CachingSession(DatabaseSession session) {
    this(null, session);
  }

  @Override
  public DatabaseSession getParent() {
    return this.session;
  }

  @Override
  public TransactionInfo getTransactionInfo() {
    return this.session.getTransactionInfo();
  }

  @Override
  public void setConnectionInfo(ConnectionInfo cnn) {
    this.session.setConnectionInfo(cnn);
  }

  @Override
  public boolean isConnected() throws Exception {
    return this.session.isConnected();
  }

  @Override
  public void connect() throws Exception {
    this.session.connect();
  }

  @Override
  public void disconnect() throws Exception {
    this.session.disconnect();
  }

  @Override
  public void activate() throws Exception {
    this.session.activate();
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    return this.session.getSchemas(catalog);
  }

  @Override
  public boolean isReadOnly() throws Exception {
    return this.session.isReadOnly();
  }

  @Override
  public void setIsolationLevel(int level) throws Exception {
    this.session.setIsolationLevel(level);
  }

  @Override
  public void setAutoCommit(boolean value) throws Exception {
    this.session.setAutoCommit(value);
  }

  @Override
  public void beginTransaction() throws Exception {
    this.session.beginTransaction();
  }

  @Override
  public void commit() throws Exception {
    this.session.commit();
  }

  @Override
  public void rollback() throws Exception {
    this.session.rollback();
  }

  @Override
  public int getTimeout() throws Exception {
    return this.session.getTimeout();
  }

  @Override
  public void setTimeout(int value) throws Exception {
    this.session.setTimeout(value);
  }

  @Override
  public String[] getCatalogNames() throws Exception {
    return this.session.getCatalogNames();
  }

  @Override
  public SchemaObject[] getSchemaObjects(String schema) throws Exception {
    return this.session.getSchemaObjects(schema);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema) throws Exception {
    // Tables and views share one lookup path, told apart only by the type key.
    return tables("TABLE", () -> this.session.getTables(catalog, schema));
  }

  /**
   * A supplier whose call may throw, so the wrapped session's checked exceptions pass straight
   * through.
   */
  private interface Lookup<T> {
    T get() throws Exception;
  }

  /** The tables of the type from the store, else from the session, stored for the next time. */
  private TableInfo[] tables(String type, Lookup<TableInfo[]> lookup) throws Exception {
    if (this.connection == null) {
      return lookup.get();
    }
    MetadataStore store = this.connection.getCacheManager().getMetadataStore();
    // The store is keyed by type alone, so tables stored by the first call are returned for later
    // calls whatever catalog and schema those name.
    TableInfo[] tables = store.getTables(type);
    if (tables == null) {
      tables = lookup.get();
      // The fresh answer is stored before being returned, so the next call for the same type is
      // served from the store.
      store.putTables(type, tables);
    }
    return tables;
  }

  @Override
  public TableInfo[] getViews(String catalog, String schema) throws Exception {
    return tables("VIEW", () -> this.session.getViews(catalog, schema));
  }

  @Override
  public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception {
    if (this.connection == null) {
      return this.session.getColumns(catalog, schema, table);
    }
    MetadataStore store = this.connection.getCacheManager().getMetadataStore();
    // Columns are keyed by table name alone; catalog and schema matter only when the wrapped
    // session is asked.
    ColumnInfo2[] columns = store.getColumns(table);
    if (columns == null) {
      columns = this.session.getColumns(catalog, schema, table);
      store.putColumns(table, columns);
    }
    return columns;
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema) throws Exception {
    // Procedures and their parameters are fetched from the wrapped session on every call, with no
    // storing.
    return this.session.getProcedures(catalog, schema);
  }

  @Override
  public ParameterInfo[] getProcedureColumns(String catalog, String schema, String procedureName) throws Exception {
    return this.session.getProcedureColumns(catalog, schema, procedureName);
  }

  @Override
  public ResultSet2 execute(QueryRequest request) throws Exception {
    // Statements run in the wrapped session; this class stores metadata only.
    return this.session.execute(request);
  }

  @Override
  public ResultSet2 execute(QueryRequest request, List<BindParam> parameters, int maxRows) throws Exception {
    return this.session.execute(request, parameters, maxRows);
  }

  @Override
  public void cancel() throws Exception {
    this.session.cancel();
  }

  @Override
  public void closeCursor() throws Exception {
    this.session.closeCursor();
  }

  @Override
  public void reset() throws Exception {
    this.session.reset();
  }

  @Override
  public DatabaseSession duplicate() throws Exception {
    return new CachingSession(this.connection, this.session.duplicate());
  }
}
