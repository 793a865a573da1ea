package PrilaTix;

/** Names of the JDBC drivers the cache loads. */
public class DriverLoader {
  public static final DriverLoader instance = new DriverLoader();

  public String getSqliteDriverClass() {
    return "org.sqlite.JDBC";
  }
}
