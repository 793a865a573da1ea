/*
 * Static helpers that open a DbConnection through DriverManager and run DDL, plain statements and
 * parameterised statements on it. Table names go through DbConnection.getTableName, so they follow
 * the store's case settings and quoting.
 */
package PrilaTix;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/** Statements on a row store. */
public class DbHelper {
  /** Opens the JDBC url given as database (the table names what the store is for). */
  public static DbConnection connect(String table, String database, CacheSettings settings) throws SQLException {
    return new DbConnection(DriverManager.getConnection(database), settings);
  }

  public static boolean tableExists(DbConnection db, TableRef table, String schema) throws SQLException {
    // Tries the name as given, upper-cased and lower-cased, since stores keep unquoted names in
    // different cases; the first spelling the metadata lists ends the search.
    for (String name : new String[] { table.getName(), table.getName().toUpperCase(), table.getName().toLowerCase() }) {
      try (ResultSet rs = db.getConnection().getMetaData().getTables(null, schema, name, null)) {
        if (rs.next()) {
          return true;
        }
      }
    }
    return false;
  }

  public static void execute(DbConnection db, String sql) throws SQLException {
    try (Statement st = db.getConnection().createStatement()) {
      st.execute(sql);
    }
  }

  public static void executeWithParameters(DbConnection db, String sql, Vector<Object> values) throws SQLException {
    // Values are bound in order to placeholders 1 to n, so the vector needs one entry for each
    // question mark.
    try (PreparedStatement st = db.getConnection().prepareStatement(sql)) {
      for (int i = 0; i < values.size(); i++) {
        st.setObject(i + 1, values.get(i));
      }
      st.executeUpdate();
    }
  }

  public static String buildSelect(DbConnection db, TableRef table, String where) {
    // When StringUtil.isEmpty reports the filter empty, no WHERE clause is added.
    return "SELECT * FROM " + db.getTableName(table) + (StringUtil.isEmpty(where) ? "" : " WHERE " + where);
  }

  public static void dropTable(DbConnection db, TableRef table) throws SQLException {
    execute(db, "DROP TABLE " + db.getTableName(table));
  }
}
