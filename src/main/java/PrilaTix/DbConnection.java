/*
 * Wraps one JDBC connection with the cache settings that decide identifier case. A caller runs
 * executeQuery, then fetch to check that a result set exists, then nextRow with getValue or
 * getColumnName for each row. The last statement and result set are kept in fields, and close
 * releases them along with the connection.
 */
package PrilaTix;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A JDBC connection used as a row store: runs a query and walks its rows. */
public class DbConnection {
  private final Connection connection;
  private final CacheSettings settings;
  private Statement statement;
  private ResultSet results;

  public DbConnection(Connection connection, CacheSettings settings) {
    this.connection = connection;
    this.settings = settings;
  }

  public Connection getConnection() {
    return this.connection;
  }

  public void prepare() throws SQLException {
    if (this.connection.isClosed()) {
      throw new SQLException("The connection is closed.");
    }
  }

  public void executeQuery(String sql, boolean update) throws SQLException {
    this.statement = this.connection.createStatement();
    if (update) {
      this.statement.executeUpdate(sql);
    } else {
      // An update leaves results untouched, so fetch after an update still sees the earlier
      // query's rows, or fails if no query has run.
      this.results = this.statement.executeQuery(sql);
    }
  }

  /** Starts reading the rows of the last query. */
  public void fetch() throws SQLException {
    if (this.results == null) {
      throw new SQLException("No query was run.");
    }
  }

  public boolean nextRow() throws SQLException {
    return this.results.next();
  }

  public int getColumnCount() throws SQLException {
    return this.results.getMetaData().getColumnCount();
  }

  /**
   * Indexes are zero-based here and shifted by one for JDBC, so getValue(0) reads column 1.
   */
  public Object getValue(int index) throws SQLException {
    return this.results.getObject(index + 1);
  }

  public String getColumnName(int index) throws SQLException {
    return this.results.getMetaData().getColumnName(index + 1);
  }

  /**
   * Doubles embedded double quotes, so a"b becomes "a""b".
   */
  public String quoteIdentifier(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  public String getTableName(TableRef table) {
    // Upper case wins when the settings report both cases, so Issues becomes ISSUES, issues, or
    // stays as it is before quoting.
    String name = this.settings.isStoresUpperCase() ? table.getName().toUpperCase() : this.settings.isStoresLowerCase() ? table.getName().toLowerCase() : table.getName();
    return quoteIdentifier(name);
  }

  /** The SQL type of a column of the kind (string, integer, ...) and size. */
  public String getTypeName(String kind, int size) {
    switch (kind.toLowerCase()) {
      case "integer": return "INTEGER";
      case "long": return "BIGINT";
      case "double": return "DOUBLE";
      case "boolean": return "SMALLINT";
      case "datetime": return "TIMESTAMP";
      // Any other kind, including string, maps to VARCHAR of the given size; size 255 gives
      // VARCHAR(255).
      default: return "VARCHAR(" + size + ")";
    }
  }

  public void close() throws SQLException {
    if (this.results != null) {
      this.results.close();
    }
    if (this.statement != null) {
      this.statement.close();
    }
    // Results and statement are closed before the connection that owns them.
    this.connection.close();
  }
}
