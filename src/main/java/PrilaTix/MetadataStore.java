/*
 * Saves and loads table and column metadata as text rows in two cache-database tables. Every
 * access goes through database(), which makes sure the cache database and both tables exist, so
 * setConnection must be called first. Writes replace all rows for one table type or table name;
 * reads turn each result row back into a metadata object through the shared TABLES or COLUMNS
 * definition.
 */
package PrilaTix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The file store of a connection's metadata (CacheMetadata): tables and views as TableInfoSchema rows in sys_tables,
 * columns as ColumnMetadataTable rows in sys_tablecolumns, in the SQLite file cache.db of the CacheLocation.
 */
public class MetadataStore {
  static final TableInfoSchema TABLES = new TableInfoSchema();
  static final ColumnMetadataTable COLUMNS = new ColumnMetadataTable();
  private AbstractJiraConnection connection;

  public MetadataStore(Object owner) {
  }

  public void setConnection(AbstractJiraConnection connection) {
    this.connection = connection;
  }

  private Connection database() throws Exception {
    SchemaCacheManager cache = this.connection.getCacheManager();
    cache.createCacheDatabase();
    Connection db = cache.cacheDatabase.getConnection();
    // Runs on every read and write; IF NOT EXISTS makes repeating it harmless.
    create(db, "sys_tables", TABLES);
    create(db, "sys_tablecolumns", COLUMNS);
    return db;
  }

  static void create(Connection db, String name, MetadataTableBase table) throws Exception {
    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
    for (MetadataColumn c : table.getColumns()) {
      // Every column is text of its declared size, quoted by key; the comma is skipped only for
      // the first array element, so a key "TableName" of size 2000 gives ("TableName"
      // VARCHAR(2000), ...).
      sql.append(c == table.getColumns()[0] ? "" : ", ").append('"').append(c.key).append("\" VARCHAR(").append(c.size).append(')');
    }
    try (Statement st = db.createStatement()) {
      st.execute(sql.append(')').toString());
    }
  }

  static void insert(Connection db, String name, MetadataTableBase table, Object item) throws Exception {
    Vector row = table.toRow(item);
    // VALUES is positional, so toRow must list values in getColumns order; three values give
    // VALUES (?, ?, ?).
    try (PreparedStatement st = db.prepareStatement("INSERT INTO " + name + " VALUES (?" + ", ?".repeat(row.size() - 1) + ")")) {
      for (int i = 0; i < row.size(); i++) {
        st.setObject(i + 1, row.get(i));
      }
      st.executeUpdate();
    }
  }

  private List<Object> read(String sql, String value, MetadataTableBase table) throws Exception {
    List<Object> items = new ArrayList<>();
    try (PreparedStatement st = database().prepareStatement(sql)) {
      st.setString(1, value);
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          // rs::getString serves as the DataRecord, so readRecord looks values up by column label.
          items.add(table.readRecord(rs::getString));
        }
      }
    }
    return items;
  }

  /** The stored tables or views (type TABLE or VIEW), or null when none are stored. */
  public TableInfo[] getTables(String type) throws Exception {
    List<Object> items = read("SELECT * FROM sys_tables WHERE TableType = ?", type, TABLES);
    // An empty result comes back as null, not as an empty array.
    return items.isEmpty() ? null : items.toArray(new TableInfo[0]);
  }

  public void putTables(String type, TableInfo[] tables) throws Exception {
    replace("sys_tables", "TableType = ?", type, TABLES, tables);
  }

  /** The stored columns of the table, or null when none are stored. */
  public ColumnInfo2[] getColumns(String table) throws Exception {
    // Name matching ignores case; Ordinal is stored as text, so the cast keeps "10" after "9".
    List<Object> items = read("SELECT * FROM sys_tablecolumns WHERE lower(TableName) = lower(?) ORDER BY CAST(Ordinal AS INTEGER)", table, COLUMNS);
    return items.isEmpty() ? null : items.toArray(new ColumnInfo2[0]);
  }

  public void putColumns(String table, ColumnInfo2[] columns) throws Exception {
    replace("sys_tablecolumns", "lower(TableName) = lower(?)", table, COLUMNS, columns);
  }

  /** Deletes the stored rows that match the condition, then stores the items in their place. */
  private void replace(String name, String condition, String value, MetadataTableBase table, Object[] items) throws Exception {
    // Deletes first, then inserts; an empty items array just clears the matching rows.
    Connection db = database();
    try (PreparedStatement st = db.prepareStatement("DELETE FROM " + name + " WHERE " + condition)) {
      st.setString(1, value);
      st.executeUpdate();
    }
    for (Object item : items) {
      insert(db, name, table, item);
    }
  }

  public void close() throws Exception {
    if (this.connection != null && this.connection.getCacheManager().cacheDatabase != null) {
      this.connection.getCacheManager().cacheDatabase.close();
    }
  }
}
