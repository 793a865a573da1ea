package PrilaTix;

/** A request to a session: the statement, or the source of a page, and its kind. */
public class QueryRequest {
  private final Connection2 connection;
  private final QueryStatement statement;
  private final int kind;
  private java.util.Hashtable options;
  private java.util.List<ParameterValue> parameters;

  public QueryRequest(QueryStatement statement, int kind) {
    this.connection = null;
    this.statement = statement;
    this.kind = kind;
  }

  public QueryRequest(Connection2 connection, int kind) {
    this.connection = connection;
    this.statement = null;
    this.kind = kind;
  }

  /** A request to run a statement with parameter values. */
  public QueryRequest(QueryStatement statement, java.util.List<ParameterValue> parameters) {
    this(statement, 1);
    this.parameters = parameters;
  }

  /** The parameter values of the statement, or null. */
  public java.util.List<ParameterValue> getParameters() {
    return this.parameters;
  }

  /** A request for the page of the source that the options (rows@next) name. */
  public QueryRequest(Connection2 connection, int kind, java.util.Hashtable options) {
    this(connection, kind);
    this.options = options;
  }

  public java.util.Hashtable getOptions() {
    return this.options;
  }

  public QueryStatement getStatement() {
    return this.statement;
  }

  public Connection2 getConnection() {
    return this.connection;
  }

  public int getKind() {
    return this.kind;
  }
}
