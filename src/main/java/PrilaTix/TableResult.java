package PrilaTix;

/** The table a result was read from: its connection, source and columns. */
public class TableResult implements Connection2 {
  private final AbstractJiraConnection connection;
  private final Object source;
  private final TableMetadata columns;
  private String name;

  public TableResult(AbstractJiraConnection connection, Object source, TableMetadata columns) {
    this.connection = connection;
    this.source = source;
    this.columns = columns;
  }

  /** The result of the table named, whose columns are found among the tables' columns by lower-cased name. */
  public TableResult(AbstractJiraConnection connection, Object source, String catalog, String schema, String table,
      java.util.Hashtable<String, TableMetadata> tables) {
    this(connection, source, (table == null) ? null : tables.get(table.toLowerCase()));
    this.name = table;
  }

  public String getName() {
    return this.name;
  }

  /** The table's description: its columns are its metadata. */
  public TableResult getSpec() {
    return this;
  }

  public TableMetadata getMetadata() {
    return this.columns;
  }

  /** A table sends no schema rows with its rows. */
  @Override
  public Object getSchemaInfo() {
    return null;
  }

  @Override
  public Object getStreamHandler() {
    return null;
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
