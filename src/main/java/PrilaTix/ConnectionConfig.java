package PrilaTix;

/**
 * The configuration of a connection, whose entries are found by qualified name.
 */
abstract class ConnectionConfig {
  public abstract ConfigEntry lookup(String qualifiedName) throws SqlException;
}
