package PrilaTix;

/** A request to a session: the statement, or the source of a page, and its kind. */
public class QueryRequest {
  private final Connection2 connection;
  private final QueryStatement statement;
  private final int kind;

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
