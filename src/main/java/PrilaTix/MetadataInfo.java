package PrilaTix;

/** Metadata facts of a connection. */
public class MetadataInfo {
  private final AbstractJiraConnection connection;

  public MetadataInfo(AbstractJiraConnection connection) {
    this.connection = connection;
  }

  public AbstractJiraConnection getConnection() {
    return this.connection;
  }

  /** True when the connection holds a value under the name. */
  public boolean hasKey(String name) {
    return this.connection.lookupProperty(name) != null;
  }

  /** The rows the connection holds under the name, or null. */
  public ColumnDefinition[] getArray(String name) {
    Object value = this.connection.lookupProperty(name);
    return (value instanceof ColumnDefinition[]) ? (ColumnDefinition[])value : null;
  }
}
