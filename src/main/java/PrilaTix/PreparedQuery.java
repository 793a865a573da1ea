package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement prepared on a connection, run with parameter values. execute runs the hooks executeQuery, runQuery
 * and createResult in turn; each runs the next unless a subclass overrides it, and createResult runs the statement
 * through the connection's driver session.
 */
public abstract class PreparedQuery {
  protected AbstractJiraConnection session;
  protected AbstractJiraConnection connection;
  protected QueryStatement statement;
  protected QueryStatement query;
  protected List<ParameterValue> parameters = new ArrayList<>();
  protected List<BindParam> options = new ArrayList<>();
  /** The row limit (-1: none). */
  protected int rowLimit = -1;
  protected int mode;
  protected int fetchSize;
  protected PreparedQuery jiraService = this;
  long startTime;
  /** The connection a statement runs on, and the row limit it runs with (-1: none). */
  protected AbstractJiraConnection executor;
  protected int flags = -1;
  /** The table the statement is about (its name), and the kind a request without a statement is made with. */
  protected TableResult request;
  protected int params = 1;
  protected TableResult table;
  /** The last result held on the connection for the request's table, or null. */
  protected ResultFetcher cachedQuery;

  /**
   * The connection serves as both session and connection.
   */
  void bind(AbstractJiraConnection connection, QueryStatement statement) {
    this.session = connection;
    this.connection = connection;
    setStatement(statement);
  }

  public QueryStatement getStatement() {
    return this.statement;
  }

  /**
   * statement and query always hold the same object.
   */
  public void setStatement(QueryStatement statement) {
    this.statement = statement;
    this.query = statement;
  }

  /** The parsed statement the rows are read for. */
  StatementNode getStatementNode() {
    return this.statement.getQuery();
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  /** Rows to ask for at a time; 0 leaves it to the session. */
  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  public ResultSet2 execute(List<ParameterValue> parameters) throws Exception {
    // A null list counts as no parameters. options is a new list over the same values, so binding
    // never changes the caller's list.
    this.parameters = (parameters == null) ? new ArrayList<>() : parameters;
    this.options = new ArrayList<BindParam>(this.parameters);
    this.startTime = System.currentTimeMillis();
    return CachedRows.execute(this, this::executeQuery);
  }

  /** Runs the statement with the parameters of a multi-statement run; its rows as a DataReader. */
  public DataReader execute(DataStatement context) throws Exception {
    ResultSet2 result = execute(context.getParameters());
    // A null result stays null and is not wrapped.
    return (result == null) ? null : new ResultReader((ResultSetBase)result);
  }

  /**
   * The steps run in this order: init, prepare, runQuery, then postQuery on its result. Subclasses
   * override the hooks, not the order.
   */
  protected ResultSet2 executeQuery() throws Exception {
    init();
    prepare();
    return postQuery(runQuery());
  }

  protected void init() throws Exception {
    // executor has to be set before buildTable, which passes it to the TableResult.
    this.executor = this.session;
    this.request = buildTable();
  }

  /**
   * A hook with nothing to do by default.
   */
  protected void prepare() throws Exception {
  }

  /**
   * The result is returned unchanged unless a subclass overrides this.
   */
  protected ResultSet2 postQuery(ResultSet2 rs) throws Exception {
    return rs;
  }

  /** True when the table has to be (re)built: none yet, or no last result is held for it. */
  public boolean needsRefresh() throws Exception {
    // A table with no held result counts as stale too.
    return this.table == null || this.cachedQuery == null;
  }

  /** The table the statement is about, by name (null for a statement without one). */
  protected TableResult buildTable() {
    TableRef t = this.statement.getFrom();
    // The name is null for a statement without FROM.
    return new TableResult(this.executor, this.statement, null, null, (t == null) ? null : t.getName(), new java.util.Hashtable<>());
  }

  /** Gives the statement's @name and ? parameters the values it is run with. */
  protected void checkParams() throws QueryException {
    // This binds the values in options, so it only works after execute has set them.
    NamedParam.bind(this.statement.getQuery().getNamedParams(), this.options);
  }

  /** Drops the results the query cache holds for the request's table. */
  protected void clearCache(TableResult request) {
    // A table without a name leaves the cache untouched, because invalidate ignores null.
    this.executor.getCacheManager().queryCacheStore.invalidate(request.getName());
  }

  boolean isSelectQuery() {
    return this.statement.getType() == SqlCommandType.SELECT;
  }

  protected ResultSet2 runQuery() throws Exception {
    return createResult();
  }

  protected ResultSet2 createResult() throws Exception {
    // A rowLimit of -1 runs the statement with no limit.
    return this.session.getDriver().execute(new QueryRequest(this.statement, this.mode), this.options, this.rowLimit);
  }

  public AbstractJiraConnection getSession() {
    return this.session;
  }
}
