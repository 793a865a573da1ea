package PrilaTix;

/** The table a result was read from: its connection, source and columns. */
public class TableResult {
  private final AbstractJiraConnection connection;
  private final Object source;
  private final TableMetadata columns;

  public TableResult(AbstractJiraConnection connection, Object source, TableMetadata columns) {
    this.connection = connection;
    this.source = source;
    this.columns = columns;
  }

  public AbstractJiraConnection getConnection() {
    return this.connection;
  }

  public Object getSource() {
    return this.source;
  }

  public TableMetadata getColumns() {
    return this.columns;
  }
}
