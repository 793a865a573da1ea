package PrilaTix;

/** The life cycle and the connection-level services of a driver session. */
public interface SessionBase {
  void connect() throws Exception;

  void disconnect() throws Exception;

  /** Makes the session ready to serve requests (connects when not connected). */
  void activate() throws Exception;

  /** The session this one wraps, or null for the root session. */
  DatabaseSession getParent();

  SchemaInfo[] getSchemas(String catalog) throws Exception;

  boolean isReadOnly() throws Exception;

  void setIsolationLevel(int level) throws Exception;
}
