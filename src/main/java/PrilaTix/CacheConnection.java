/*
 * Keeps one lazily opened JDBC connection and uses it to build and fill a cache table.
 * prepareCache or prepareUpdate must run first: it resolves the target table name and stores the
 * columns that insertRow, mergeRow and updateRow read by index, with referenced columns acting as
 * the key. Names pass through nameOf, which applies aliases and case settings, and fold, which
 * matches the database's identifier case, before being double-quoted. Writes use prepared
 * statements whose '?' values are set by bind, and complete or end finishes the work by committing
 * or rolling back and closing unless keepOpen is set.
 */
package PrilaTix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A connection to a cache database over JDBC: creates the cache table of a query's columns and writes its rows
 * (insert, merge by key, update), and records table and procedure definitions for the metadata cache.
 */
public class CacheConnection {
  /**
   * When true, complete and end leave the connection open, and complete also skips its commit or
   * rollback.
   */
  public boolean keepOpen;
  public AbstractJiraConnection owner;
  public AbstractJiraConnection session;
  public ReplicationTracker replicationTracker;

  private final String driver;
  private final String url;
  private final String schema;
  /**
   * Supplies the case rules used by nameOf and the DropExisting flag read by prepareCache.
   */
  private CacheSettings settings;
  /**
   * Opened by connect on first use and set back to null by close, so isOpen and getConnection can
   * open it again.
   */
  private Connection connection;
  /**
   * Maps a lower-cased table name to the name its cache table gets; setAlias writes it and nameOf
   * reads it.
   */
  private final Hashtable<String, String> aliases = new Hashtable<>();
  /**
   * Target of the row writes, set by prepareUpdate to a name already resolved by nameOf.
   */
  private String table;
  /**
   * Columns of the current target; row values are read by the same index, so a row must list its
   * values in this order.
   */
  private ColumnInfo2[] columns;
  /**
   * Count of the last insertRow or updateRow; enableBulkInsert resets it to zero.
   */
  private int affectedRows;

  public CacheConnection(String driver, String url) {
    this(driver, url, DbType.Derby, new CacheSettings(), null);
  }

  public CacheConnection(String driver, String url, DbType dbType, CacheSettings settings, String schema) {
    this.driver = driver;
    this.url = url;
    this.settings = settings;
    this.schema = schema;
  }

  /**
   * Loads the driver class by name before asking DriverManager, and does nothing while a
   * connection is still open.
   */
  public void connect() throws Exception {
    if (!isOpen()) {
      Class.forName(this.driver);
      this.connection = DriverManager.getConnection(this.url);
    }
  }

  public boolean isOpen() {
    try {
      // A failing isClosed is treated as closed, so connect opens a new connection rather than
      // failing.
      return this.connection != null && !this.connection.isClosed();
    } catch (SQLException e) {
      return false;
    }
  }

  public Connection getConnection() throws Exception {
    connect();
    return this.connection;
  }

  public void close() throws Exception {
    if (this.connection != null) {
      this.connection.close();
      this.connection = null;
    }
  }

  /** Closes the connection; an embedded Derby database is shut down too. */
  public void shutdown() throws Exception {
    close();
    if (this.url.startsWith("jdbc:derby:")) {
      try {
        // The shutdown URL drops any ;create=true and adds ;shutdown=true, e.g.
        // jdbc:derby:cache;create=true becomes jdbc:derby:cache;shutdown=true.
        DriverManager.getConnection(this.url.replace(";create=true", "") + ";shutdown=true").close();
      } catch (SQLException expected) {
        // Derby reports a completed shutdown as an SQLException
      }
    }
  }

  public CacheSettings getSettings() {
    return this.settings;
  }

  public void setSettings(CacheSettings settings) {
    this.settings = settings;
  }

  public void setAlias(String table, String alias) {
    this.aliases.put(table.toLowerCase(), alias);
  }

  private String nameOf(TableRef ref) {
    // An alias set with setAlias wins, otherwise the reference's own alias is used; the key is
    // lower-cased, so an alias set for Issues also matches a reference named ISSUES.
    String name = this.aliases.getOrDefault(ref.getName().toLowerCase(), ref.getAlias());
    // Upper case is checked first, so it wins when both settings are on; fold then applies the
    // database's own rule.
    if (this.settings.isStoresUpperCase()) {
      name = name.toUpperCase();
    } else if (this.settings.isStoresLowerCase()) {
      name = name.toLowerCase();
    }
    return fold(name);
  }

  /** The name as the database stores unquoted identifiers (upper case in Derby), so that plain SQL finds it. */
  String fold(String name) {
    try {
      // Any failure to reach the connection or its metadata leaves the name unchanged instead of
      // throwing.
      return getConnection().getMetaData().storesUpperCaseIdentifiers() ? name.toUpperCase() : name;
    } catch (Exception e) {
      return name;
    }
  }

  private static String quote(String name) {
    // Embedded double quotes are doubled, so a"b becomes "a""b" and the whole name is read as one
    // identifier.
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  private String qualified(String name) {
    // Without a schema the name is quoted alone; with schema S and table T the result is "S"."T".
    return StringUtil.isEmpty(this.schema) ? quote(name) : quote(this.schema) + "." + quote(name);
  }

  public boolean tableExists(TableRef ref) {
    try {
      String name = nameOf(ref);
      // The catalog is searched with the name as resolved, then upper-cased, then lower-cased, and
      // the first match counts.
      for (String n : new String[] { name, name.toUpperCase(), name.toLowerCase() }) {
        try (ResultSet rs = getConnection().getMetaData().getTables(null, this.schema, n, null)) {
          if (rs.next()) {
            return true;
          }
        }
      }
    } catch (Exception ignored) {
      // an unreadable catalog counts as no table
    }
    return false;
  }

  private void execute(String sql) throws Exception {
    try (Statement st = getConnection().createStatement()) {
      st.execute(sql);
    }
  }

  public void clearTable(TableRef ref) throws Exception {
    if (tableExists(ref)) {
      // Rows are removed but the table is kept; a missing table is left alone.
      execute("DELETE FROM " + qualified(nameOf(ref)));
    }
  }

  private static String sqlType(ColumnInfo2 column) {
    // Maps the JDBC type code to a column type; booleans become SMALLINT and any other code falls
    // to VARCHAR.
    switch (column.getDataType()) {
      case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "INTEGER";
      case Types.BIGINT: return "BIGINT";
      case Types.FLOAT: case Types.REAL: case Types.DOUBLE: return "DOUBLE";
      case Types.NUMERIC: case Types.DECIMAL: return "DECIMAL(31,10)";
      case Types.BOOLEAN: case Types.BIT: return "SMALLINT";
      case Types.DATE: return "DATE";
      case Types.TIME: return "TIME";
      case Types.TIMESTAMP: return "TIMESTAMP";
      // The length is clamped: size 0 gives VARCHAR(1), size 255 stays VARCHAR(255) and size
      // 100000 gives VARCHAR(32672).
      default: return "VARCHAR(" + Math.max(1, Math.min(column.getColumnSize(), 32672)) + ")";
    }
  }

  /** Creates the cache table of the columns when missing (dropped first with DropExisting) and targets it for writes. */
  public void prepareCache(TableRef ref, StatementNode visitor, ColumnInfo2[] columns, boolean neverFull, boolean alwaysFull, Object options, boolean disabled) throws Exception {
    // Runs before the disabled check, so the write target and columns are set even when no table
    // is created.
    prepareUpdate(ref, visitor, columns, neverFull, alwaysFull, options);
    if (disabled) {
      return;
    }
    // With DropExisting the old table is removed, so the next step rebuilds it from the current
    // columns.
    if (this.settings.isDropExisting() && tableExists(ref)) {
      execute("DROP TABLE " + qualified(this.table));
    }
    if (!tableExists(ref)) {
      StringBuilder sql = new StringBuilder("CREATE TABLE " + qualified(this.table) + " (");
      List<String> keys = new ArrayList<>();
      for (int i = 0; i < columns.length; i++) {
        sql.append(i > 0 ? ", " : "").append(quote(fold(columns[i].getColumnName()))).append(' ').append(sqlType(columns[i]));
        // Referenced columns become NOT NULL and form the primary key; e.g. a referenced INTEGER
        // column id and a text column name give, on a database storing upper case and with no
        // schema, CREATE TABLE "T" ("ID" INTEGER NOT NULL, "NAME" VARCHAR(..), PRIMARY KEY
        // ("ID")).
        if (columns[i].isReferenced()) {
          sql.append(" NOT NULL");
          keys.add(quote(fold(columns[i].getColumnName())));
        }
      }
      // With no referenced column the table gets no primary key.
      if (!keys.isEmpty()) {
        sql.append(", PRIMARY KEY (").append(String.join(", ", keys)).append(')');
      }
      execute(sql.append(')').toString());
    }
  }

  public void prepareUpdate(TableRef ref, StatementNode visitor, ColumnInfo2[] columns, boolean neverFull, boolean alwaysFull, Object options) {
    // Sets the target that insertRow, mergeRow and updateRow write to, so it must run before any
    // of them.
    this.table = nameOf(ref);
    this.columns = columns;
  }

  public void enableBulkInsert() {
    this.affectedRows = 0;
  }

  public void insertRow(ResultSet2 row) throws Exception {
    StringBuilder names = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    // Every column is written in the order of this.columns, e.g. three columns give ("A", "B",
    // "C") VALUES (?, ?, ?).
    for (int i = 0; i < this.columns.length; i++) {
      names.append(i > 0 ? ", " : "").append(quote(fold(this.columns[i].getColumnName())));
      marks.append(i > 0 ? ", ?" : "?");
    }
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < this.columns.length; i++) {
      values.add(row.getValue(i));
    }
    // affectedRows is overwritten with this insert's count.
    this.affectedRows = update("INSERT INTO " + qualified(this.table) + " (" + names + ") VALUES (" + marks + ")", values);
  }

  /** Replaces the row with the same key (inserts when the table has no key). */
  public void mergeRow(ResultSet2 row) throws Exception {
    List<Object> keyValues = new ArrayList<>();
    // keyValues is filled in the same order as the key columns appear in the WHERE text, so each
    // marker gets its own value.
    String where = keyCondition(row, keyValues);
    if (where != null) {
      // The delete's count is not kept; affectedRows ends as the insert's count.
      update("DELETE FROM " + qualified(this.table) + " WHERE " + where, keyValues);
    }
    insertRow(row);
  }

  /** Updates the row with the same key; getAffectedRows tells whether one was there. */
  public void updateRow(ResultSet2 row) throws Exception {
    List<Object> values = new ArrayList<>();
    StringBuilder set = new StringBuilder();
    for (int i = 0; i < this.columns.length; i++) {
      // Only non-key columns are set, and their values go into the list first so they line up with
      // the SET markers, which come before the WHERE markers.
      if (!this.columns[i].isReferenced()) {
        set.append(set.length() > 0 ? ", " : "").append(quote(fold(this.columns[i].getColumnName()))).append(" = ?");
        values.add(row.getValue(i));
      }
    }
    // Key values are appended after the SET values, matching the order of '?' in the final
    // statement.
    String where = keyCondition(row, values);
    // With no key, or with every column a key, there is nothing to update; affectedRows is
    // reported as 0 and no SQL runs.
    if (where == null || set.length() == 0) {
      this.affectedRows = 0;
      return;
    }
    this.affectedRows = update("UPDATE " + qualified(this.table) + " SET " + set + " WHERE " + where, values);
  }

  /**
   * Builds col = ? AND col = ? over the referenced columns while adding their row values to the
   * given list; returns null when no column is referenced.
   */
  private String keyCondition(ResultSet2 row, List<Object> values) throws Exception {
    StringBuilder where = new StringBuilder();
    for (int i = 0; i < this.columns.length; i++) {
      if (this.columns[i].isReferenced()) {
        where.append(where.length() > 0 ? " AND " : "").append(quote(fold(this.columns[i].getColumnName()))).append(" = ?");
        values.add(row.getValue(i));
      }
    }
    return (where.length() == 0) ? null : where.toString();
  }

  private int update(String sql, List<Object> values) throws Exception {
    // The statement is closed after each call; the result is the number of rows changed.
    try (PreparedStatement st = getConnection().prepareStatement(sql)) {
      bind(st, values);
      return st.executeUpdate();
    }
  }

  public int getAffectedRows() {
    return this.affectedRows;
  }

  /** Ends the writes: commits (or rolls back) a manual transaction and closes unless kept open. */
  public void complete(boolean success) throws Exception {
    // Commit or rollback happens only in manual-commit mode and only when the connection is about
    // to be closed; with autocommit on, the driver has already committed each statement.
    if (this.connection != null && !this.connection.getAutoCommit() && !this.keepOpen) {
      if (success) {
        this.connection.commit();
      } else {
        this.connection.rollback();
      }
    }
    if (!this.keepOpen) {
      close();
    }
  }

  /** Records a table or view with its columns in the metadata cache database. */
  public void addTable(String catalog, String schema, String name, boolean isView, TableMetadata columns) throws Exception {
    // The metadata tables are created on first use; each call then replaces the table's earlier
    // rows by deleting on catalog, schema and name before inserting.
    execute("CREATE TABLE IF NOT EXISTS sys_tables (catalog TEXT, schema TEXT, name TEXT, isview INTEGER)");
    execute("CREATE TABLE IF NOT EXISTS sys_columns (catalog TEXT, schema TEXT, tablename TEXT, name TEXT, ordinal INTEGER, datatype INTEGER, typename TEXT, size INTEGER, iskey INTEGER, reference TEXT, description TEXT)");
    // String.valueOf turns a null catalog or schema into the text null, so neither is a null
    // element, which List.of would reject.
    List<Object> key = List.of(String.valueOf(catalog), String.valueOf(schema), name);
    update("DELETE FROM sys_tables WHERE catalog = ? AND schema = ? AND name = ?", key);
    update("DELETE FROM sys_columns WHERE catalog = ? AND schema = ? AND tablename = ?", key);
    update("INSERT INTO sys_tables VALUES (?, ?, ?, ?)", List.of(String.valueOf(catalog), String.valueOf(schema), name, isView ? 1 : 0));
    // A null columns object records the table with no columns; the ordinal stored is the
    // zero-based position.
    for (int i = 0; columns != null && i < columns.size(); i++) {
      ColumnInfo2 c = columns.getColumnAt(i);
      List<Object> values = new ArrayList<>(key);
      values.addAll(List.of(c.getColumnName(), i, c.getDataType(), c.getTypeName(), c.getColumnSize(), c.isReferenced() ? 1 : 0));
      // Reference and remarks are added with add, which accepts null, since List.of throws on a
      // null element.
      values.add(c.getReference());
      values.add(c.getRemarks());
      update("INSERT INTO sys_columns VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
    }
  }

  /** Records a stored procedure with its parameters in the metadata cache database. */
  public void addProcedure(String catalog, String schema, String name, ProcedureParams parameters) throws Exception {
    execute("CREATE TABLE IF NOT EXISTS sys_procedures (catalog TEXT, schema TEXT, name TEXT, parameters TEXT)");
    List<String> names = new ArrayList<>();
    for (int i = 0; parameters != null && i < parameters.size(); i++) {
      // Parameter names are stored as one comma-joined text, e.g. names a and b give a,b.
      names.add(parameters.get(i).getParameterName());
    }
    update("INSERT INTO sys_procedures VALUES (?, ?, ?, ?)", List.of(String.valueOf(catalog), String.valueOf(schema), name, String.join(",", names)));
  }

  private static void bind(PreparedStatement st, List<?> values) throws SQLException {
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      // A ParameterValue is unwrapped to its value and date objects are turned into Timestamp;
      // everything else goes to setObject unchanged, at the 1-based index i + 1.
      value = (value instanceof ParameterValue) ? ((ParameterValue)value).getValue() : value;
      if (value instanceof DateFormatter) {
        value = new java.sql.Timestamp(((DateFormatter)value).getTime());
      } else if (value instanceof DateValue) {
        value = java.sql.Timestamp.valueOf(((DateValue)value).toLocalDateTime());
      }
      st.setObject(i + 1, value);
    }
  }

  /** A SELECT of columns from one table as SQL of the cache database: names quoted as stored, parameters as '?'. */
  public String toSql(QueryStatement statement) {
    // The statement's query is cast to SelectQuery, so only a SELECT can be turned into SQL here.
    SelectQuery query = (SelectQuery)statement.getQuery();
    StringBuilder sql = new StringBuilder("SELECT ");
    for (ColumnRef c : query.getColumns()) {
      // "SELECT " is 7 characters, so the length exceeds 7 only once a column has been added, and
      // only later columns get a comma.
      sql.append(sql.length() > 7 ? ", " : "").append(quote(fold(c.getName())));
    }
    sql.append(" FROM ").append(qualified(nameOf(query.getFrom())));
    if (query.getWhere() != null) {
      // Every @name in the WHERE text becomes ?, e.g. id = @id AND x = @x gives id = ? AND x = ?,
      // so values must be passed in that order.
      sql.append(" WHERE ").append(query.getWhere().toString().replaceAll("@\\w+", "?"));
    }
    return sql.toString();
  }

  public ResultSet query(String sql, int maxRows, List<ParameterValue> parameters) throws Exception {
    // The statement stays open for the caller's result set; closeOnCompletion closes it when that
    // result set is closed.
    PreparedStatement st = getConnection().prepareStatement(sql);
    // In JDBC a maxRows of 0 means no limit.
    st.setMaxRows(maxRows);
    // A null parameter list binds nothing.
    bind(st, (parameters == null) ? new ArrayList<>() : parameters);
    st.closeOnCompletion();
    return st.executeQuery();
  }

  public int executeUpdate(String sql, List<ParameterValue> parameters) throws Exception {
    return update(sql, new ArrayList<Object>(parameters));
  }

  public SqlDialect dialect() {
    return SqlDialect.getInstance();
  }

  /** The cache table of the reference (its alias) as the database stores it, in the driver's SQL. */
  public String tableRef(TableRef ref) {
    // Quotes with the dialect's quoter rather than quote, so the text follows SqlDialect's quoting
    // rules.
    return (StringUtil.isEmpty(this.schema) ? "" : SqlDialect.quoter.quote(this.schema) + ".") + SqlDialect.quoter.quote(nameOf(ref));
  }

  public String quoteTable(String name) {
    return SqlDialect.quoter.quote(name);
  }

  public void begin() throws Exception {
    connect();
  }

  public void end() throws Exception {
    if (!this.keepOpen) {
      close();
    }
  }

  void drop(TableRef ref) throws Exception {
    // Drops without checking that the table exists, unlike clearTable.
    execute("DROP TABLE " + qualified(nameOf(ref)));
  }
}
