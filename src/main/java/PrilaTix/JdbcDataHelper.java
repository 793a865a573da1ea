package PrilaTix;

import java.sql.Driver;

/**
 * A helper for a database reached through a JDBC driver. Subclasses name the driver class and
 * declare their JDBC sub-protocol in a static field {@code subprotocol}.
 */
abstract class JdbcDataHelper extends DataHelper {

  public abstract String getDriverClassName();

  /** The JDBC sub-protocol declared by the subclass, e.g. "redshift" for jdbc:redshift://... */
  public String getSubprotocol() throws ReflectiveOperationException {
    return (String) getClass().getField("subprotocol").get(null);
  }

  /** Loads the driver class and returns a driver instance. */
  public Driver loadDriver() throws ReflectiveOperationException {
    return (Driver) Class.forName(getDriverClassName()).getDeclaredConstructor().newInstance();
  }
}
