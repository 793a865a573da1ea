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

  /** The result of the table named, whose columns are found among the tables' columns by lower-cased name. */
  public TableResult(AbstractJiraConnection connection, Object source, String catalog, String schema, String table,
      java.util.Hashtable<String, TableMetadata> tables) {
    this(connection, source, tables.get(table.toLowerCase()));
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
