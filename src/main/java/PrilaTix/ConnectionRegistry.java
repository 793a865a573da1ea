/*
 * Keeps one process-wide table of open connections keyed by instance id, reached through
 * instance(). register and unregister synchronize on that single instance.
 */
package PrilaTix;

import java.util.Hashtable;

/** The open connections of the process, by instance id, up to MaxConnections when set. */
public class ConnectionRegistry {
  private static final ConnectionRegistry INSTANCE = new ConnectionRegistry();
  private static int maxConnections = -1;
  private final Hashtable<String, AbstractJiraConnection> connections = new Hashtable<>();

  public static ConnectionRegistry instance() {
    return INSTANCE;
  }

  public static void setMaxConnections(int max) {
    maxConnections = max;
  }

  public synchronized void register(String id, AbstractJiraConnection connection) throws QueryException {
    // A limit of zero or below, including the default -1, means no limit. An id already held is
    // replaced and never counts against the limit. Example: with a limit of 2 and ids a and b
    // held, c throws, but a succeeds.
    if (maxConnections > 0 && !this.connections.containsKey(id) && this.connections.size() >= maxConnections) {
      throw new QueryException("ConnectionException", "The maximum number of connections [{0}] has been reached.", maxConnections);
    }
    this.connections.put(id, connection);
  }

  public synchronized void unregister(String id) {
    this.connections.remove(id);
  }
}
