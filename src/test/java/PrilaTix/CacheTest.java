/*
 * Exercises the connection's cache features. These include parsing and printing cache options, and
 * opening Derby, SQLite or temporary cache databases. They also include keeping schema metadata
 * and query results so that later calls skip the service, and running CACHE, REPLICATE and
 * CHECKCACHE statements. Most tests open a connection through the inherited fixture and send
 * statements through the run helper. They then read the cache database back over JDBC with count
 * or a direct connection. The fixture's stub keeps a request log, which shows which calls reached
 * the service. Tests that set ReplicationTimeCheckColumn clear it from the shared Config source in
 * a finally block.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The caching jobs through JiraConnection against the JIRA stand-in, the cache databases read back over JDBC. */
class CacheTest extends JiraStubFixture {
  @Test
  void cacheOptionsParseAndPrint() throws Exception {
    // The quoted CacheOptions value is split at its commas into name or name=value entries, and
    // the unit comes back lowercased as "hours".
    JiraConnection c = open("CacheOptions=\"AutoCommit,BatchSize=500,ReplicateInterval=7,ReplicateIntervalUnit=Hours,AlterSchema=false\"");
    CacheSettings s = c.getCacheManager().getCacheSettings();
    assertTrue(s.isAutoCommit());
    assertEquals(500, s.getBatchSize());
    assertEquals(7, s.getReplicateInterval());
    assertEquals("hours", s.getReplicateIntervalUnit());
    assertFalse(s.isAlterSchema());
    c.close();
    // A BatchSize of 0 parses to -1, and parse accepts a null source row.
    assertEquals(-1, CacheSettings.parse("CacheOptions=\"BatchSize=0\"", null).getBatchSize());
    // The defaults print in this fixed order, so changing a default or the order of the printed
    // entries changes this expected string.
    assertEquals("UseTempTable,ColumnNameIncludeVowels,EnforcePrimaryKeys,AlterSchema,BytesPerCharacter=1,ContinueOnError,"
        + "ReplicateInterval=180,ReplicateIntervalUnit=days,TransactionSize=50000,BatchSize=100,CommandTimeout=300", new CacheSettings().toString());
    // extractCacheOptions returns only the text between the quotes that follow CacheOptions=,
    // leaving out the other properties.
    assertEquals("AutoCommit", CacheSettings.extractCacheOptions("User=a;CacheOptions=\"AutoCommit\""));
    // An ArchiveMode of true in a source row turns on skipping deleted rows even when the option
    // string is empty.
    RowBuilder source = new RowBuilder(new EntityMetadata());
    source.put("ArchiveMode", "true");
    assertTrue(CacheSettings.parse("", source).isSkipDeleted());
  }

  @Test
  void replicatorTakesTheDefaultSelectAndGroupsWideTablesWithinTheColumnLimit(@TempDir Path dir) throws Exception {
    // The subclass appends 200 string columns named C0 to C199 to every table, making Issues wide
    // enough that its columns must be split into groups.
    JiraConnection c = new JiraConnection(url + ";CacheLocation=" + dir.resolve("db")) {
      @Override public ColumnInfo2[] getColumns(String catalog, String schema, String table) throws Exception {
        List<ColumnInfo2> columns = new ArrayList<>(List.of(super.getColumns(catalog, schema, table)));
        for (int i = 0; i < 200; i++) columns.add(new ColumnInfo2("C" + i, "string"));
        return columns.toArray(new ColumnInfo2[0]);
      }
    };
    c.open();
    CacheStatement replicate = QueryStatement.parse("REPLICATE Issues_r SELECT * FROM Issues").getCacheStatement();
    // This replicator gets its cache statement through an overridden getCacheStatement on a
    // statement built from nulls, and is closed at once. Construction and close must cope with a
    // statement that carries no text of its own.
    new CacheReplicator(c, null, new QueryStatement(null, null, SqlCommandType.REPLICATE) {
      @Override public CacheStatement getCacheStatement() { return replicate; }
    }).close();
    List<Integer> sizes = new ArrayList<>();
    // insertRows is overridden to record how many names the column list holds for each group,
    // instead of writing any rows.
    new CacheReplicator(c, null, QueryStatement.parse("REPLICATE Issues_r SELECT * FROM Issues")) {
      @Override public int insertRows(DateFormatter from, DateFormatter to, boolean include, boolean params) {
        sizes.add(columnList.toString().split(",").length);
        return 0;
      }
    }.replicateColumns(null, null, false, false);
    // The first group holds 126 columns, and the whole list of group sizes is printed if the check
    // fails.
    assertEquals(126, sizes.get(0), sizes.toString());
    c.close();
  }

  @Test
  void cacheLocationOpensDerbyAndOtherDatabasesByDriver(@TempDir Path dir) throws Exception {
    // A plain CacheLocation gives a Derby URL with create=true. Derby's service.properties file on
    // disk shows that the database was really created.
    JiraConnection c = open("CacheLocation=" + dir.resolve("db"));
    assertEquals("jdbc:derby:" + dir.resolve("db") + ";create=true", c.getCacheManager().getCacheConnectionString());
    assertTrue(Files.exists(dir.resolve("db").resolve("service.properties")));
    c.close();
    String sqlite = "jdbc:sqlite:" + dir.resolve("other.db");
    // CacheDriver and CacheConnection together choose any JDBC driver, confirmed here by the
    // reported product name SQLite.
    c = open("CacheDriver=org.sqlite.JDBC;CacheConnection=" + sqlite);
    assertEquals("SQLite", c.getCacheManager().cacheConnection.getConnection().getMetaData().getDatabaseProductName());
    c.close();
    // An unknown CacheDbType fails while the connection opens, before any query runs.
    QueryException e = assertThrows(QueryException.class, () -> open("CacheLocation=" + dir.resolve("db") + ";CacheDbType=DB2"));
    assertTrue(e.getMessage().contains("The value for Cache DB Type was not recognized: [DB2]."), e.getMessage());
    // createTempDatabase opens a database in a folder under TempDbLocation named C followed by the
    // connection id.
    c = open("TempDbLocation=" + dir.resolve("temp") + "/");
    CacheConnection temp = c.getCacheManager().createTempDatabase();
    assertTrue(temp.isOpen());
    assertTrue(Files.isDirectory(dir.resolve("temp").resolve("C" + c.getUserConnectionId())));
    c.close();
  }

  @Test
  void metadataGoesToCacheDbAndComesBackWithoutJira(@TempDir Path dir) throws Exception {
    // With CacheMetadata on, columns and tables are written to cache.db, a SQLite file under
    // CacheLocation, in sys_tablecolumns and sys_tables.
    String props = "IncludeCustomFields=true;CacheMetadata=true;CacheLocation=" + dir.resolve("cache");
    JiraConnection c = open(props);
    ColumnInfo2[] columns = c.getColumns(null, null, "Issues");
    c.getTables(null, null);
    c.close();
    try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cache").resolve("cache.db"));
        ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*), MIN(ColumnName) FROM sys_tablecolumns WHERE TableName = 'Issues'")) {
      assertEquals(columns.length, rs.getInt(1));
      ResultSet tables = db.createStatement().executeQuery("SELECT TableName FROM sys_tables WHERE TableName = 'Issues' AND TableType = 'TABLE'");
      assertTrue(tables.next());
    }
    // Clearing the static in-memory schema caches makes the second connection read its metadata
    // from cache.db rather than from memory.
    SchemaCacheManager.schemaCaches.clear();
    int before = stub.requests().size();
    c = open(props);
    ColumnInfo2[] again = c.getColumns(null, null, "Issues");
    // A single new request in total means getColumns itself sent nothing. The columns still come
    // back with the same count, first name, type and key flag.
    assertEquals(before + 1, stub.requests().size(), "only the connect reaches JIRA");
    assertEquals(columns.length, again.length);
    assertEquals(columns[0].getColumnName(), again[0].getColumnName());
    assertEquals(columns[0].getDataType(), again[0].getDataType());
    assertEquals(columns[0].isKey(), again[0].isKey());
    c.close();
  }

  @Test
  void relativeCacheLocationOpensTheMetadataDbUnderTheWorkingFolder() throws Exception {
    // The folder is made under target so that the relative path resolves against the working
    // folder. The walk afterwards deletes it deepest paths first, since reverse order puts
    // children before parents.
    Path relative = Files.createTempDirectory(Path.of("target"), "cache").resolve("meta");
    JiraConnection c = open("CacheMetadata=true;CacheLocation=" + relative);
    c.getTables(null, null);
    c.close();
    assertTrue(Files.exists(relative.resolve("cache.db")));
    try (Stream<Path> files = Files.walk(relative.getParent())) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  @Test
  void inMemoryMetadataAnswersAgainUntilSchemaCacheDurationPasses() throws Exception {
    // SchemaCacheDuration=1 keeps columns in memory for about a second. The second call adds no
    // request, and after the 1100 ms sleep the next call sends a fresh field request.
    JiraConnection c = open("SchemaCacheDuration=1;IncludeCustomFields=true");
    int before = stub.requests().size();
    c.getColumns(null, null, "Issues");
    c.getColumns(null, null, "Issues");
    assertEquals(before + 1, stub.requests().size());
    Thread.sleep(1100);
    c.getColumns(null, null, "Issues");
    assertEquals("GET /rest/api/2/field", stub.requests().get(before + 1));
    c.close();
  }

  @Test
  void queryCacheAnswersTheSameSelectAgainFromTheStore() throws Exception {
    // QueryCache=60 keeps the result of a SELECT. The same text again is answered with no request
    // and the same row count, while a different statement still reaches the service.
    JiraConnection c = open("QueryCache=60");
    ResultSet2 first = run(c, "SELECT * FROM Projects");
    int before = stub.requests().size();
    ResultSet2 again = run(c, "SELECT * FROM Projects");
    assertEquals(before, stub.requests().size());
    assertEquals(first.getRowCount(), again.getRowCount());
    assertTrue(again.next());
    run(c, "SELECT * FROM Users");
    assertTrue(stub.requests().size() > before, "another statement is not in the store");
    c.close();
  }

  @Test
  void queryCacheNeedsANumber() {
    // A non-numeric QueryCache value fails when the connection opens.
    QueryException e = assertThrows(QueryException.class, () -> open("QueryCache=x"));
    assertTrue(e.getMessage().contains("The QueryCache property requires a numeric value."), e.getMessage());
  }

  /**
   * Builds one statement through StatementFactory, executes it with an empty parameter list and
   * returns the result, which also carries the update count for CACHE and REPLICATE.
   */
  static ResultSet2 run(JiraConnection c, String sql) throws Exception {
    return new StatementFactory().createQuery(c, 1, sql).execute(new java.util.ArrayList<ParameterValue>());
  }

  /**
   * Opens the Derby database directly, runs a single-value query and returns the first column of
   * its first row. The connection closes again on each call.
   */
  static int count(Path db, String sql) throws Exception {
    try (Connection d = DriverManager.getConnection("jdbc:derby:" + db); ResultSet rs = d.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void cacheWritesTheRowsOfTheSelectIntoDerby(@TempDir Path dir) throws Exception {
    Path db = dir.resolve("db");
    JiraConnection c = open("CacheLocation=" + db);
    // Project P has 4 issues, so the first CACHE both reports and stores 4 rows.
    assertEquals(4, run(c, "CACHE Issues_cache SELECT * FROM Issues WHERE ProjectKey = 'P'").getUpdateCount());
    assertEquals(4, count(db, "SELECT COUNT(*) FROM Issues_cache WHERE ProjectKey = 'P'"));
    assertEquals(3, run(c, "CACHE Issues_cache SELECT * FROM Issues WHERE ProjectKey = 'Q'").getUpdateCount());
    // Repeating the Q statement updates its 3 rows by key, so the table holds 4 + 3 = 7 rows
    // rather than 10.
    run(c, "CACHE Issues_cache SELECT * FROM Issues WHERE ProjectKey = 'Q'");
    assertEquals(7, count(db, "SELECT COUNT(*) FROM Issues_cache"), "rows merge by key");
    // WITH TRUNCATE empties the table before inserting, leaving only the single R row.
    run(c, "CACHE Issues_cache WITH TRUNCATE SELECT * FROM Issues WHERE ProjectKey = 'R'");
    assertEquals(1, count(db, "SELECT COUNT(*) FROM Issues_cache"));
    // SCHEMA ONLY creates the table from the select's columns but writes no rows, so the update
    // count and the row count are both 0.
    assertEquals(0, run(c, "CACHE Small SCHEMA ONLY SELECT Key, Summary FROM Issues").getUpdateCount());
    assertEquals(0, count(db, "SELECT COUNT(*) FROM Small"));
    // DROP EXISTING rebuilds Small from the new one-column select. Derby's catalog then lists one
    // column for it under the upper-case name SMALL.
    run(c, "CACHE Small DROP EXISTING SELECT Key FROM Issues WHERE ProjectKey = 'R'");
    assertEquals(1, count(db, "SELECT COUNT(*) FROM SYS.SYSCOLUMNS, SYS.SYSTABLES WHERE REFERENCEID = TABLEID AND TABLENAME = 'SMALL'"));
    c.close();
  }

  @Test
  void cacheTransactionWritesWhenCommittedAndNotWhenRolledBack(@TempDir Path dir) throws Exception {
    Path db = dir.resolve("db");
    JiraConnection c = open("CacheLocation=" + db);
    // One R row is cached first, so the later counts start from 1.
    run(c, "CACHE Issues_cache SELECT * FROM Issues WHERE ProjectKey = 'R'");
    // Transaction ids match without regard to case. t1 is rolled back as T1, and opening T2 while
    // t2 is open fails.
    run(c, "CACHE BEGIN TRANSACTION t1");
    assertEquals(4, run(c, "CACHE Issues_cache TRANSACTION T1 SELECT * FROM Issues WHERE ProjectKey = 'P'").getUpdateCount());
    run(c, "CACHE ROLLBACK TRANSACTION T1");
    // The 4 P rows written inside the rolled-back transaction are gone, leaving the 1 earlier row.
    assertEquals(1, count(db, "SELECT COUNT(*) FROM Issues_cache"));
    run(c, "CACHE BEGIN TRANSACTION t2");
    Exception e = assertThrows(Exception.class, () -> run(c, "CACHE BEGIN TRANSACTION T2"));
    assertTrue(e.getMessage().contains("Transaction [T2] is already open."), e.getMessage());
    run(c, "CACHE Issues_cache TRANSACTION t2 SELECT * FROM Issues WHERE ProjectKey = 'P'");
    run(c, "CACHE COMMIT TRANSACTION t2");
    // After the commit the table holds 1 + 4 = 5 rows. Committing t2 a second time fails because a
    // commit closes the transaction.
    assertEquals(5, count(db, "SELECT COUNT(*) FROM Issues_cache"));
    e = assertThrows(Exception.class, () -> run(c, "CACHE COMMIT TRANSACTION t2"));
    assertTrue(e.getMessage().contains("The transaction [t2] does not exist."), e.getMessage());
    e = assertThrows(Exception.class, () -> run(c, "CACHE ROLLBACK TRANSACTION"));
    assertTrue(e.getMessage().contains("Transaction Id was missing."), e.getMessage());
    c.close();
  }

  @Test
  void checkCacheReportsRowsMissingOnEitherSide(@TempDir Path dir) throws Exception {
    Path db = dir.resolve("db");
    JiraConnection c = open("CacheLocation=" + db);
    List<String> log = new ArrayList<>();
    c.setLogListener(log::add);
    // Only Id and Summary are cached, so the hand-written INSERT below gives one value for each,
    // in that order.
    run(c, "CACHE Issues_cache SELECT Id, Summary FROM Issues WHERE ProjectKey = 'P'");
    try (Connection d = DriverManager.getConnection("jdbc:derby:" + db)) {
      // Row 99999 exists only in the cache, so the check reports it as missing from the data
      // source.
      d.createStatement().executeUpdate("INSERT INTO Issues_cache VALUES (99999, 'gone')");
    }
    run(c, "CHECKCACHE Issues_cache AGAINST Issues");
    assertTrue(log.contains("Record from source with [Id] = '10005' could not be found in the cache."), log.toString());
    assertTrue(log.contains("Record from cache with [Id] = '99999' could not be found in the data source."), log.toString());
    log.clear();
    // MyPermissions is keyed on two columns, Id and Key, and the check must read both to find the
    // table in sync.
    run(c, "CACHE Perms SELECT * FROM MyPermissions");
    run(c, "CHECKCACHE Perms AGAINST MyPermissions");
    assertTrue(log.contains("No inconsistencies found. Database is in-sync."), "both key columns are read: " + log);
    try (Connection d = DriverManager.getConnection("jdbc:derby:" + db)) {
      d.createStatement().executeUpdate("INSERT INTO Perms (Id, \"KEY\") VALUES (1, '0BROWSE')");
    }
    run(c, "CHECKCACHE Perms AGAINST MyPermissions");
    // With a composite key, both column names and both values are joined by commas in the reported
    // line.
    assertTrue(log.contains("Record from cache with [Id,Key] = '1,0BROWSE' could not be found in the data source."), log.toString());
    // A table without a primary key cannot be checked, and the statement fails with this exact
    // message.
    Exception e = assertThrows(Exception.class, () -> run(c, "CHECKCACHE Groups"));
    assertEquals("Table does not have a primary key which is required for CHECKCACHE to continue", e.getMessage());
    c.close();
  }


  @Test
  void checkCacheFindsRowsOutOfDateByTheTimeColumnAndRepairs(@TempDir Path dir) throws Exception {
    Path db = dir.resolve("db");
    try {
      // ReplicationTimeCheckColumn=Updated makes CHECKCACHE also compare the Updated time of rows
      // that match by key.
      JiraConnection c = open("CacheLocation=" + db + ";ReplicationTimeCheckColumn=Updated");
      List<String> log = new ArrayList<>();
      c.setLogListener(log::add);
      run(c, "CACHE Issues_cache SELECT * FROM Issues WHERE ProjectKey = 'P'");
      try (Connection d = DriverManager.getConnection("jdbc:derby:" + db)) {
        d.createStatement().executeUpdate("INSERT INTO Issues_cache (Id, Summary, Updated) VALUES (99999, 'gone', CURRENT_TIMESTAMP)");
        // Changing Summary and Updated on row 10001 makes its time differ from the source, so that
        // row is reported out of date.
        d.createStatement().executeUpdate("UPDATE Issues_cache SET Updated = CURRENT_TIMESTAMP, Summary = 'old' WHERE Id = 10001");
      }
      // WITH REPAIR rewrites out-of-date rows, adds rows missing from the cache and deletes rows
      // the source lacks. Afterwards the 8 source rows remain, and none is 99999 or has the
      // summary "old".
      run(c, "CHECKCACHE Issues_cache AGAINST Issues WITH REPAIR");
      assertTrue(log.contains("Record from source with [Id] = '10001' is out of date in the cache."), log.toString());
      assertTrue(log.contains("Record from source with [Id] = '10005' could not be found in the cache."), log.toString());
      assertTrue(log.contains("Deleting record(s) from cache with [Id] = '99999'"), log.toString());
      assertEquals(8, count(db, "SELECT COUNT(*) FROM Issues_cache WHERE Id <> 99999 AND Summary <> 'old'"));
      assertEquals(8, count(db, "SELECT COUNT(*) FROM Issues_cache"));
      log.clear();
      run(c, "CHECKCACHE Issues_cache AGAINST Issues");
      assertTrue(log.contains("No inconsistencies found. Database is in-sync."), log.toString());
      c.close();
    } finally {
      // Config.source is shared with other tests, so the column setting is cleared even when an
      // assertion throws.
      Config.source.set(ConfigKey.ReplicationTimeCheckColumn, null);
    }
  }

  @Test
  void replicateCopiesInIntervalWindowsAndThenOnlyRowsChangedSince(@TempDir Path dir) throws Exception {
    Path db = dir.resolve("db");
    try {
      // ReplicateStartDate and a one-year interval split the first run into windows on the updated
      // field. The Other property passes ReplicationTimeCheckColumn through.
      JiraConnection c = open("CacheLocation=" + db + ";ReplicateStartDate=2023-01-01;CacheOptions=\"ReplicateInterval=1,ReplicateIntervalUnit=Years\";Other=\"ReplicationTimeCheckColumn=Updated\"");
      int before = stub.requests().size();
      assertEquals(8, run(c, "REPLICATE Issues_cache SELECT * FROM Issues").getUpdateCount());
      List<String> sent = stub.requests().subList(before, stub.requests().size());
      // Each window starts where the previous one ended; the last window's upper bound falls short
      // of a full year.
      assertTrue(sent.contains("GET /rest/api/2/search?jql=updated > \"2023-01-01 00:00\" AND updated <= \"2024-01-01 00:00\"&maxResults=100"), sent.toString());
      assertTrue(sent.contains("GET /rest/api/2/search?jql=updated > \"2024-01-01 00:00\" AND updated <= \"2024-12-31 00:00\"&maxResults=100"), sent.toString());
      // A single status row with S for Issues_cache is left once the run ends.
      assertEquals(1, count(db, "SELECT COUNT(*) FROM CDATA_SYNC_STATUS WHERE TableName = 'Issues_cache' AND Status = 'S'"));
      run(c, "UPDATE Issues SET Summary = 'changed since' WHERE Id = 10003");
      // The second run asks only for rows changed since the last run, so just the updated issue is
      // copied. It replaces its old row, keeping the total at 8.
      assertEquals(1, run(c, "REPLICATE Issues_cache SELECT * FROM Issues").getUpdateCount(), "from the last run less 5 minutes");
      assertEquals(1, count(db, "SELECT COUNT(*) FROM Issues_cache WHERE Summary = 'changed since'"));
      assertEquals(8, count(db, "SELECT COUNT(*) FROM Issues_cache"));
      c.close();
    } finally {
      Config.source.set(ConfigKey.ReplicationTimeCheckColumn, null);
    }
  }

  @Test
  void cacheOptionsKeepTheirSettingsThroughUpdateAndParse() throws Exception {
    // Both spellings are accepted as they stand: StoresUpperCaseIdentifiers and
    // StoreLowerCaseIdentifiers.
    assertTrue(CacheSettings.parse("CacheOptions=\"StoresUpperCaseIdentifiers\"", null).isStoresUpperCase());
    assertTrue(CacheSettings.parse("CacheOptions=\"StoreLowerCaseIdentifiers\"", null).isStoresLowerCase());
    CacheSettings s = new CacheSettings();
    s.setEnforcePrimaryKeys(false);
    s.setContinueOnError(false);
    // updateCacheOptions puts the settings' options into the connection string in place of the old
    // CacheOptions value. AutoCommit is therefore dropped, while the two false flags survive the
    // parse.
    CacheSettings again = CacheSettings.parse(CacheSettings.updateCacheOptions("User=a;CacheOptions=\"AutoCommit\"", s), null);
    assertFalse(again.isAutoCommit(), "the new options replace the old");
    assertFalse(again.isEnforcePrimaryKeys());
    assertFalse(again.isContinueOnError());
  }

  @Test
  void metadataAnswersWithoutAConnectionTokenOrConfiguredTableList() throws Exception {
    JiraConnection c = open("");
    // A CachingSession built from the driver alone still lists tables.
    assertTrue(new CachingSession(c.getDriver()).getTables(null, null).length > 0);
    c.close();
    // isRunning answers true when given null.
    assertTrue(Interruptor.isRunning(null));
    // isReplicatedTable finds Issues in the comma-separated table list.
    assertTrue(SchemaCacheManager.isReplicatedTable("Issues", "Projects,Issues"));
  }

  @Test
  void populateCacheDatabaseReadsEachViewByItsCatalogAndSchema(@TempDir Path dir) throws Exception {
    List<String> read = new ArrayList<>();
    // The override logs the catalog, schema and name of every table whose columns are read.
    JiraConnection c = new JiraConnection(url + ";CacheLocation=" + dir.resolve("cache")) {
      @Override
      public TableMetadata getColumnsWithReferences(String catalog, String schema, String table) throws QueryException {
        read.add(catalog + "." + schema + "." + table);
        return super.getColumnsWithReferences(catalog, schema, table);
      }
    };
    c.open();
    TableList views = c.getView(null, null, null);
    c.getCacheManager().createCacheDatabase();
    c.getCacheManager().populateCacheDatabase();
    // populateCacheDatabase must read the first view with the catalog and schema the view list
    // gives for it, not with its name alone.
    assertTrue(read.contains(views.getCatalogAt(0) + "." + views.getSchemaAt(0) + "." + views.getNameAt(0)), read.toString());
    c.close();
  }
}
