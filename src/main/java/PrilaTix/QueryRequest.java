package PrilaTix;

/** A request to a session: its source and kind. */
public class QueryRequest {
  private final Connection2 connection;
  private final int kind;

  public QueryRequest(Connection2 connection, int kind) {
    this.connection = connection;
    this.kind = kind;
  }

  public Connection2 getConnection() {
    return this.connection;
  }

  public int getKind() {
    return this.kind;
  }
}
