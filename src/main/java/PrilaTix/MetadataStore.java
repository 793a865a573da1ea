package PrilaTix;

/** The file store of a connection's metadata (CacheMetadata). */
public class MetadataStore {
  private AbstractJiraConnection connection;

  public MetadataStore(Object owner) {
  }

  public void setConnection(AbstractJiraConnection connection) {
    this.connection = connection;
  }

  public AbstractJiraConnection getConnection() {
    return this.connection;
  }

  public void close() {
    this.connection = null;
  }
}
