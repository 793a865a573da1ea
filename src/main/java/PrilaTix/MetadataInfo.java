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
}
