/*
 * Keeps cached metadata and cached query rows for one session. Schema, table, view, index, column,
 * parameter and procedure metadata is stored under a signature built from the session's
 * properties, in a static map shared by all instances. It is also stored in the instance's own
 * cache when the schema cache duration is zero, and lookups pick the shared cache or the instance
 * cache by that same duration. Query rows flow from cacheQuery or updateCache through a
 * PreparedQuery into a CacheConnection, and open transactions are held in a static map keyed by
 * upper-cased id. initialize must run after the properties are set, because it builds the
 * signature that the query cache and the shared metadata are keyed by before it opens the cache
 * database.
 */
package PrilaTix;

import java.io.File;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class SchemaCacheManager {
  /**
   * Open cache transactions, shared by every instance and keyed by the upper-cased transaction id.
   * An entry is added at begin and removed at commit or rollback.
   */
  private static final Hashtable<String, CacheConnection> transactions = new Hashtable<String, CacheConnection>();
  /**
   * Holds the same object as AbstractJiraConnection.metadataLock. Sections synchronized here
   * therefore also exclude any code that synchronizes on that field.
   */
  private static Object lock = AbstractJiraConnection.metadataLock;
  /**
   * Holds one monitor per upper-cased table name, created on first request by getLockObject and
   * never removed.
   */
  public static Hashtable<String, Object> lockObjects = new Hashtable<String, Object>();
  /**
   * Shared metadata caches keyed by the lower-cased signature. getSchemaCache creates them on
   * demand under the lock.
   */
  public static Hashtable<String, SchemaCache> schemaCaches = new Hashtable<String, SchemaCache>();
  /**
   * Instance-only metadata cache. It is written only when schemaCacheDuration is 0, and it is then
   * read with DEFAULT_CACHE_TIMEOUT as the age.
   */
  public SchemaCache schemaCache = new SchemaCache();
  public MetadataStore metadataStore = null;
  public CacheConnection cacheConnection = null;
  public CacheConnection tempDatabase = null;
  public QueryCache queryCacheStore = null;
  public CacheConnection cacheDatabase = null;
  public CacheConnection auxConnection = null;
  /**
   * Maximum age passed to instance-cache lookups and to purgeExpired.
   */
  private static final int DEFAULT_CACHE_TIMEOUT = 7200;
  private static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
  private static final String ANDROID_SQLITE_DRIVER = "cdata.android.sqlite";
  public String defaultCacheName = "cache";
  private AbstractJiraConnection session;
  /**
   * -1 until the querycache property or setQueryCacheDuration sets it. Any value above 0 keeps a
   * QueryCache attached in queryCacheStore.
   */
  private int queryCacheDuration = -1;
  /**
   * Stays empty until updateCacheSignature(true) runs. While it is empty, unforced updates return
   * without rebuilding it.
   */
  private String cacheSignature = "";
  /**
   * Maximum age for shared-cache lookups. The value 0 sends every store and lookup to the instance
   * cache instead.
   */
  private int schemaCacheDuration = 3600;
  /**
   * Key values collected by the most recent cacheQuery; null before the first call.
   */
  private ArrayList<String> replicatedKeys;
  /**
   * Set through setEnabled. While true, cacheQuery turns off reading, writing and neverFull for
   * the run but still reads and counts the rows.
   */
  private boolean disabled = false;

  /**
   * Returns a fresh empty list before any query has run, so callers never get null. After that it
   * returns the live list, which the next cacheQuery replaces.
   */
  public ArrayList<String> getReplicatedKeys() {
    if (this.replicatedKeys == null) {
      return new ArrayList<String>();
    }
    return this.replicatedKeys;
  }

  public SchemaCacheManager(final AbstractJiraConnection session) {
    this.session = session;
  }

  /**
   * Reads every row of reader into case-insensitive RowBuilder rows keyed by the normalized column
   * name, with each value turned into text. The reader is closed on both success and failure.
   * Column names are read once from the metadata; with UseInternalName on, each name is swapped
   * for its column's internalcolumnname property, fetched once per lower-cased table. A null value
   * becomes an empty string, and a Date becomes "yyyy-MM-dd HH:mm:ss" when ReportsGMTTime is on
   * (its default is true).
   */
  @SuppressWarnings("resource")
  public static List<ColumnDefinition> readRows(final ResultSet reader, final AbstractJiraConnection session) throws Exception {
    final List<ColumnDefinition> results;
    try {
      results = new ArrayList<ColumnDefinition>();
      final ResultSetMetaData metadata = reader.getMetaData();
      // JDBC columns are 1-based, so array slot i maps to column i + 1 here, in getTableName and
      // in getObject below.
      final String[] columnNames = new String[metadata.getColumnCount()];
      for (int i = 0; i < columnNames.length; ++i) {
        columnNames[i] = metadata.getColumnName(i + 1);
      }
      if (Config.source.isEnabled(ConfigKey.UseInternalName)) {
        // Maps each lower-cased table to its column-to-internal-name map. The column metadata of a
        // table is fetched only once, however many result columns come from it.
        final Hashtable<String, Hashtable<String, String>> internalNames = new Hashtable<String, Hashtable<String, String>>();
        for (int i = 0; i < columnNames.length; ++i) {
          final String tn = metadata.getTableName(i + 1);
          final String cn = columnNames[i];
          if (!StringUtil.isEmpty(tn)) {
            if (!StringUtil.isEmpty(cn)) {
              final String tnLower = tn.toLowerCase();
              // The table's map is stored even when it is empty. A table with no internal names is
              // therefore not looked up again for its other columns.
              if (!internalNames.containsKey(tnLower)) {
                final TableMetadata tmd = session.getColumnsWithReferences(null, null, tnLower);
                final Hashtable<String, String> cns = new Hashtable<String, String>();
                for (int j = 0; j < tmd.size(); ++j) {
                  final String columnName = tmd.getColumnName(j);
                  final String internalName = tmd.getColumnProperty(j, "internalcolumnname");
                  if (!StringUtil.isEmpty(columnName)) {
                    if (!StringUtil.isEmpty(internalName)) {
                      cns.put(columnName, internalName);
                    }
                  }
                }
                internalNames.put(tnLower, cns);
              }
              // The outer check always holds after the block above. The name is replaced only when
              // the map holds this exact column name, since Hashtable keys are case-sensitive.
              if (internalNames.containsKey(tnLower)) {
                if (internalNames.get(tnLower).containsKey(cn)) {
                  columnNames[i] = internalNames.get(tnLower).get(cn);
                }
              }
            }
          }
        }
      }
      while (reader.next()) {
        final EntityMetadata metadataEntity = new EntityMetadata();
        final RowBuilder builder = new RowBuilder(metadataEntity);
        builder.setIgnoreCase(true);
        final ColumnDefinition row = builder;
        for (int i = 0; i < columnNames.length; ++i) {
          final String col = columnNames[i];
          Object obj = reader.getObject(i + 1);
          // A null column and an empty text column end up the same in the row.
          if (obj == null) {
            obj = "";
          }
          String colName = StringUtil.normalizeColumnName(col);
          String value = StringUtil.toText(obj);
          // The type test uses the original object, not the text. With ReportsGMTTime off, the
          // StringUtil.toText result is kept.
          if (obj instanceof Date) {
            final Date lastUpdatedDate = (Date)obj;
            if (Config.source.getBoolean(ConfigKey.ReportsGMTTime, true)) {
              value = new DateFormatter(lastUpdatedDate).format("yyyy-MM-dd HH:mm:ss", true);
            }
          }
          row.put(colName, value);
        }
        results.add(row);
      }
    }
    catch (final Throwable ex) {
      // Closes the reader before rethrowing. Close errors are swallowed so the caller sees the
      // original failure.
      try {
        reader.close();
      }
      catch (final Exception closeError) {
        // empty catch block
      }
      throw ex;
    }
    try {
      // The success path closes the reader too. A close failure is ignored because the rows are
      // already read.
      reader.close();
    }
    catch (final Exception ignored) {
      // empty catch block
    }
    return results;
  }

  /**
   * Builds, but does not connect, the cache connection. initialize connects it. Android SQLite
   * always gets one. For any other driver except Derby, an empty cache connection string throws.
   * getCacheConnectionString fills in a Derby URL by itself, so Derby passes that check.
   */
  public void openCacheConnection() throws Exception {
    final String driver = this.getCacheDriver();
    final String cacheConnection = this.getCacheConnectionString();
    if (StringUtil.equalsIgnoreCase(driver, ANDROID_SQLITE_DRIVER)) {
      this.cacheConnection = this.createCacheConnection();
    }
    else {
      if (!driver.equalsIgnoreCase(DERBY_DRIVER) && StringUtil.isEmpty(cacheConnection)) {
        throw MetadataException.create("ConnectionException", "The Cache Connection property was not set.", new Object[0]);
      }
      if (!StringUtil.isEmpty(cacheConnection)) {
        this.cacheConnection = this.createCacheConnection();
      }
    }
  }

  /**
   * Closes in a fixed order: aux connection, cache connection (shutdown), cache database, metadata
   * store, then temp database. An exception from an earlier step skips all the later ones. A temp
   * database failure is logged at level 3 and rethrown as CacheException.
   */
  public void close() throws Exception {
    if (this.auxConnection != null) {
      this.auxConnection.close();
    }
    if (this.cacheConnection != null) {
      this.cacheConnection.shutdown();
    }
    if (this.cacheDatabase != null) {
      this.cacheDatabase.close();
    }
    if (this.metadataStore != null) {
      this.metadataStore.close();
    }
    if (this.tempDatabase != null) {
      try {
        this.tempDatabase.close();
      }
      catch (final Exception ex) {
        final String err = "Temp database failed to close. Error: " + StringUtil.toText(ex);
        this.session.logMessage(err, 3);
        throw new CacheException(Messages.format("Temp database creation failed. Error: {0}", new Object[] { StringUtil.toText(ex) }));
      }
      this.session.logMessage("Temp database closed successfully.", 3);
    }
  }

  public void createCacheDatabase() throws Exception {
    // Points cacheDatabase at cache.db in the cache location through the SQLite JDBC driver class.
    // It does nothing once created and does not connect.
    final String path = FileUtilsHolder.combine(this.getCacheLocation(), "cache.db");
    if (this.cacheDatabase == null) {
      this.cacheDatabase = new CacheConnection(DriverLoader.instance.getSqliteDriverClass(), "jdbc:sqlite:" + path);
    }
  }

  public void populateCacheDatabase() throws Exception {
    // Returns early when no cache database exists or it is already open. The schema copy below
    // therefore runs only on the call that connects it.
    if (this.cacheDatabase == null || this.cacheDatabase.isOpen()) {
      return;
    }
    this.cacheDatabase.connect();
    final List<TableMetadata> tableMetadata = new ArrayList<TableMetadata>();
    if (StringUtil.isEmpty(this.session.getCatalog())) {
      final String dataset = null;
    }
    if (StringUtil.isEmpty(this.session.getSchema())) {
      final String dataset = null;
    }
    // Null filters ask the session for all tables. Each table's columns, with references, are
    // added with the view flag false.
    final TableList tables = this.session.getTable(null, null, null);
    for (int i = 0; i < tables.size(); ++i) {
      final String tableName = tables.getNameAt(i);
      final String currentCatalog = tables.getCatalogAt(i);
      final String currentSchema = tables.getSchemaAt(i);
      final TableMetadata tableSchema = this.session.getColumnsWithReferences(currentCatalog, currentSchema, tableName);
      this.cacheDatabase.addTable(currentCatalog, currentSchema, tableName, false, tableSchema);
    }
    // Views go through the same steps as tables but are added with the view flag true.
    final TableList views = this.session.getView(null, null, null);
    for (int j = 0; j < views.size(); ++j) {
      final String viewName = views.getNameAt(j);
      final String currentCatalog2 = views.getCatalogAt(j);
      final String currentSchema2 = views.getSchemaAt(j);
      final TableMetadata viewSchema = this.session.getColumnsWithReferences(currentCatalog2, currentSchema2, viewName);
      this.cacheDatabase.addTable(currentCatalog2, currentSchema2, viewName, true, viewSchema);
    }
    // Procedures are added with their parameter details from getProcedureParameters.
    final ProcedureList procedureList = this.session.getProcedure(null, null, null);
    for (int k = 0; k < procedureList.size(); ++k) {
      final String procedureName = procedureList.getNameAt(k);
      final String currentCatalog3 = procedureList.getCatalogAt(k);
      final String currentSchema3 = procedureList.getSchemaAt(k);
      final ProcedureParams procedureDetail = this.session.getProcedureParameters(currentCatalog3, currentSchema3, procedureName);
      this.cacheDatabase.addProcedure(currentCatalog3, currentSchema3, procedureName, procedureDetail);
    }
  }

  /**
   * Builds the signature from the session's serialized properties, then appends ";name=hashCode"
   * for each property whose value is not a String. Without force it acts only once a signature
   * exists, meaning after initialize. For example, an Integer property "timeout" of 30 appends
   * ";timeout=30", because an Integer's hash code is its value.
   */
  public void updateCacheSignature(final boolean force) {
    if (!force) {
      if (StringUtil.isEmpty(this.cacheSignature)) {
        return;
      }
    }
    String signature = this.session.serializeProperties(true);
    for (final String prop : this.session.getPropertyNames()) {
      final Object val = this.session.lookupProperty(prop);
      if (val instanceof String) {
        continue;
      }
      signature = signature + ";" + prop + "=" + val.hashCode();
    }
    this.cacheSignature = signature;
  }

  public int getQueryCacheDuration() {
    return this.queryCacheDuration;
  }

  /**
   * Reads querycache and schemacacheduration from the session, each only when non-empty. A value
   * that fails Integer.parseInt throws a ConnectionException. A positive querycache attaches the
   * QueryCache found under the current signature, or creates one if none is found, so managers
   * with equal signatures share a store. A value of 0 or below leaves queryCacheStore as it was.
   */
  public void loadSettings() throws Exception {
    final String val = this.session.getProperty("querycache");
    if (val != null && val.length() > 0) {
      this.queryCacheDuration = 0;
      try {
        this.queryCacheDuration = Integer.parseInt(val);
      }
      catch (final Exception ex) {
        throw MetadataException.create("ConnectionException", "The QueryCache property requires a numeric value.", new Object[0]);
      }
      if (this.queryCacheDuration > 0) {
        // The signature here is whatever it holds at the time. initialize drops the store and
        // attaches it again after the signature is built.
        this.queryCacheStore = QueryCache.find(this.cacheSignature);
        if (this.queryCacheStore == null) {
          this.queryCacheStore = QueryCache.create(this.cacheSignature);
        }
      }
    }
    final String duration = this.session.getProperty("schemacacheduration");
    if (duration != null && duration.length() > 0) {
      this.schemaCacheDuration = 0;
      try {
        this.schemaCacheDuration = Integer.parseInt(duration);
      }
      catch (final Exception ex) {
        throw MetadataException.create("ConnectionException", "The SchemaCacheDuration property requires an integer value.", new Object[0]);
      }
    }
  }

  /**
   * Runs the request's query against the session, copies its rows into cacheTemp and returns a
   * ListResult of the rows processed. Transaction requests are handled first. Begin opens a new
   * cache connection with auto-commit off and registers it. Commit and rollback end and unregister
   * it. Any other request that carries a transaction id runs on that transaction's connection
   * instead of the cacheTemp argument.
   */
  public ResultSet2 cacheQuery(final String cancelToken, CacheConnection cacheTemp, final StatementRequest request, final List<ParameterValue> params) throws Exception {
    final SchemaCacheManager scm = this.session.getCacheManager();
    // Begin, commit and rollback all need a non-empty transaction id.
    if ((request.isBeginTransaction() || request.isCommit() || request.isRollback()) && (request.getTransactionId() == null || request.getTransactionId().length() <= 0)) {
      throw MetadataException.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
    }
    if (request.getTransactionId() != null && request.getTransactionId().length() > 0) {
      if (request.isBeginTransaction()) {
        // Ids are upper-cased in every map access, so "t1" and "T1" name the same transaction.
        if (SchemaCacheManager.transactions.containsKey(request.getTransactionId().toUpperCase())) {
          throw MetadataException.create("ExecutionException", "Transaction [{0}] is already open.", new Object[] { request.getTransactionId() });
        }
        cacheTemp = scm.createCacheConnection();
        SchemaCacheManager.transactions.put(request.getTransactionId().toUpperCase(), cacheTemp);
        // keepOpen is set before connect, and auto-commit is switched off, so statements sent
        // under this id stay in one transaction until commit or rollback.
        cacheTemp.keepOpen = true;
        cacheTemp.connect();
        cacheTemp.getConnection().setAutoCommit(false);
        return new ListResult(0);
      }
      // A non-control request with an id replaces the cacheTemp argument with the registered
      // connection. An unknown id throws.
      cacheTemp = SchemaCacheManager.transactions.get(request.getTransactionId().toUpperCase());
      if (cacheTemp == null) {
        throw MetadataException.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { request.getTransactionId() });
      }
      if (request.isCommit()) {
        cacheTemp.getConnection().commit();
        cacheTemp.close();
        SchemaCacheManager.transactions.remove(request.getTransactionId().toUpperCase());
        return new ListResult(0);
      }
      if (request.isRollback()) {
        cacheTemp.getConnection().rollback();
        cacheTemp.close();
        SchemaCacheManager.transactions.remove(request.getTransactionId().toUpperCase());
        return new ListResult(0);
      }
    }
    // The alias is registered even when the request has no query.
    if (request.hasAlias()) {
      final TableRef aliasTable = request.getTable();
      final String alias = request.getAlias();
      cacheTemp.setAlias(aliasTable.getName(), alias);
    }
    // A request with no query, for example alias-only, reports 0 rows.
    if (request.getQuery() == null) {
      return new ListResult(0);
    }
    // Joins the session's dialect and the request query into one SqlDialect, whose toSql gives the
    // statement text.
    final SqlDialect schemaDialect = SqlDialect.getInstance();
    schemaDialect.append(this.session.getDialect());
    schemaDialect.append(request.getQuery());
    final String sql = schemaDialect.toSql();
    final TableRef table = request.getTable();
    final PreparedQuery query = new StatementFactory().createQuery(this.session, 1, sql);
    // Turns the query cache off for this query, so the rows come from the source.
    if (query instanceof PreparedQueryImpl) {
      ((PreparedQueryImpl)query).setUseQueryCache(false);
    }
    if (request.isBatchMode()) {
      query.setMode(2);
    }
    final ResultSet2 results = query.execute(params);
    final CacheSettings settings = this.getCacheSettings();
    // Each flag is set when either the request or the cache settings ask for it. neverFull holds
    // only when not writing and not forced full. For example, writeToCache true makes neverFull
    // false regardless of settings.
    boolean readFromCache = request.isReadFromCache() || settings.isReadFromCache();
    boolean writeToCache = request.isWriteToCache() || settings.isWriteToCache();
    final boolean alwaysFull = request.isAlwaysFull() || settings.isAlwaysFull();
    boolean neverFull = !writeToCache && !request.isFullForced() && (settings.isNeverFull() || request.isNeverFull());
    final boolean continueOnFailure = request.isContinueOnFailure() || settings.isContinueOnError();
    boolean hasReplicationError = false;
    int totalRecords = 0;

    // Disabled mode still runs the query and counts rows. alwaysFull and continueOnFailure are
    // left as they were.
    if(this.disabled) {
      writeToCache = false;
      readFromCache = false;
      neverFull = false;
    }

    // Replication of individual records is skipped in batch mode.
    final boolean replicateQueryIndividualRecords = request.replicateIndividualRecords && !request.isBatchMode();

    // Reset on each call, even one that later fails. getReplicatedKeys therefore reflects only the
    // latest call.
    this.replicatedKeys = new ArrayList<String>();
    try {
      if (writeToCache) {
        // Clearing the table first makes the new rows replace the old contents rather than add to
        // them.
        cacheTemp.clearTable(table);
      }
      if (replicateQueryIndividualRecords) {
        // The tracker is built over cacheTemp but stored on the session manager's cacheConnection.
        // The finally block reads cacheConnection.replicationTracker on every path, so that
        // connection must be set whenever cacheQuery reaches this try.
        this.session.getCacheManager().cacheConnection.replicationTracker = new ReplicationTracker(cacheTemp, results.getColumns(), request);
        this.session.getCacheManager().cacheConnection.replicationTracker.initialize(request);
        this.session.getCacheManager().cacheConnection.keepOpen = true;
      }
      StatementNode visitor = null;
      // The statement node for prepareCache comes from the result set when it is a ResultSetBase.
      // Otherwise it comes from the query's statement, rewritten against the results when its
      // source needs it, with a TableResult built from the result columns.
      if (results instanceof ResultSetBase) {
        visitor = ((ResultSetBase)results).getStatementNode();
      }
      else {
        QueryStatement statement = query.getStatement();
        if (statement.getSource() != null && statement.getSource().needsRewrite()) {
          statement = QueryRewriter.rewrite(statement, results);
        }
        final TableResult resultTable = new TableResult(this.session, null, new TableMetadata(results.getColumns()));
        statement.getQuery().setResultTable(resultTable);
        visitor = statement.getQuery();
      }
      cacheTemp.prepareCache(table, visitor, results.getColumns(), neverFull, alwaysFull, null, this.disabled);
      // Reading from cache turns on bulk insert, and rows are then inserted rather than merged
      // below.
      if (readFromCache) {
        cacheTemp.enableBulkInsert();
      }
      final StringBuilder cacheErrors = new StringBuilder();
      // The first next() runs before the loop. Each branch below advances the cursor itself
      // through check.
      boolean check = results.next();
      // index of the column whose values are recorded as replicated keys, or -1
      int rowsToSaveIndex = -1;
      // Keys are recorded only for tables named in the ReplicateQueryIndividualRecords config or
      // session property. Only the first key column found is used.
      if (isReplicatedTable(table.getName(), this.session.getProperty("ReplicateQueryIndividualRecords"))) {
        for (int i = 0; i < ReplicationUtil.getColumnCount(results); i++) {
          if (ReplicationUtil.isKeyColumn(cacheTemp, results, i)) {
            rowsToSaveIndex = i;
            break;
          }
        }
      }
      while (check) {
        // Cancellation is checked before each row. A null token is never checked.
        if (cancelToken != null && !Interruptor.isRunning(cancelToken)) {
          throw new Exception("Operation interrupted.");
        }
        if (rowsToSaveIndex != -1) {
          // The key is recorded before the row is written, so a row that then fails is still
          // listed.
          replicatedKeys.add(ReplicationUtil.getValue(results, rowsToSaveIndex).toString());
        }
        if (replicateQueryIndividualRecords) {
          // The tracker's return value decides whether the loop goes on. Row errors on this path
          // are not covered by continueOnFailure.
          check = this.session.getCacheManager().cacheConnection.replicationTracker.processRow(results, true);
        }
        else {
          try {
            if (readFromCache) {
              cacheTemp.insertRow(results);
            }
            else {
              cacheTemp.mergeRow(results);
            }
            // The cursor advances only after a successful write. On a failure with
            // continueOnFailure set, the row is skipped and logged with its 1-based number.
            check = results.next();
          }
          catch (final Exception rowError) {
            if (!continueOnFailure) {
              throw rowError;
            }
            // For example, a failure on the third row after two successes appends "Failed to cache
            // row [3] ..." because totalRecords is 2 at that point.
            cacheErrors.append("Failed to cache row [").append(totalRecords + 1).append("] ").append(StringUtil.toText(rowError)).append(System.getProperty("line.separator"));
            check = results.next();
          }
        }
        // Counts every row reached, including rows skipped under continueOnFailure.
        ++totalRecords;
        Interruptor.reportProgress(cancelToken, 1L);
      }
      if (cacheErrors.length() > 0) {
        // Collected row errors are thrown after the loop. The run therefore ends as a failure, and
        // complete receives false.
        throw new Exception(cacheErrors.toString());
      }
      hasReplicationError = false;
    }
    catch (final Exception ex) {
      Exception failure = ex;
      // The count is added only when the request itself, not the settings, asked for alwaysFull
      // and at least one row was reached. For example, 40 rows give "... Cache update affected:
      // 40.".
      if (totalRecords > 0 && request.isAlwaysFull()) {
        failure = new Exception(StringUtil.toText(ex) + " Cache update affected: " + totalRecords + ".");
      }
      this.session.logMessage("Cache failed: " + StringUtil.toText(failure), 0);
      hasReplicationError = true;
      throw failure;
    }
    finally {
      try {
        // On failure, an active tracker is rolled back, then rolled back to its savepoint when one
        // exists, closed and detached. On success, any tracker is finished with false and
        // detached.
        if (hasReplicationError) {
          if (this.session.getCacheManager().cacheConnection.replicationTracker != null && this.session.getCacheManager().cacheConnection.replicationTracker.active) {
            this.session.getCacheManager().cacheConnection.replicationTracker.rollback();
            if (this.session.getCacheManager().cacheConnection.replicationTracker.hasSavepoint) {
              this.session.getCacheManager().cacheConnection.replicationTracker.rollbackTo(this.session.getCacheManager().cacheConnection.replicationTracker.savepoint);
            }
            this.session.getCacheManager().cacheConnection.replicationTracker.close();
            this.session.getCacheManager().cacheConnection.replicationTracker = null;
          }
        }
        else if (this.session.getCacheManager().cacheConnection.replicationTracker != null) {
          this.session.getCacheManager().cacheConnection.replicationTracker.finish(false);
          this.session.getCacheManager().cacheConnection.replicationTracker = null;
        }
      }
      finally {
        // The inner finally makes complete run with the success flag even when the tracker cleanup
        // throws.
        cacheTemp.complete(!hasReplicationError);
      }
      results.close();
    }
    return new ListResult(totalRecords);
  }

  /**
   * Runs the translated query and updates matching rows in an existing cache table. It returns how
   * many result rows affected at least one cached row. For example, 5 result rows of which 3 match
   * give 3. When the table does not exist it returns 0 without touching the cache, and finally
   * still closes the results. Any failure after prepareUpdate starts calls complete(false) before
   * rethrowing.
   */
  public ResultSet2 updateCache(final String cancelToken, final CacheConnection cacheConnection, final StatementRequest statementRequest, final List<ParameterValue> paramValues) throws Exception {
    final SqlDialect schemaDialect = SqlDialect.getInstance();
    final String sql = schemaDialect.translate(statementRequest.getQuery());
    final TableRef table = statementRequest.getTable();
    final PreparedQuery query = new StatementFactory().createQuery(this.session, 1, sql);
    int finalRecords = 0;
    ResultSet2 results = null;
    try {
      results = query.execute(paramValues);
      if (!cacheConnection.tableExists(table)) {
        return new ListResult(0);
      }
      // Unlike cacheQuery, neverFull is not suppressed by a write flag here, and the settings come
      // from the target connection rather than from getCacheSettings.
      final boolean neverFull = !statementRequest.isFullForced() && (cacheConnection.getSettings().isNeverFull() || statementRequest.isNeverFull());
      final boolean alwaysFull = statementRequest.isAlwaysFull() || cacheConnection.getSettings().isAlwaysFull();
      int cnt = 0;
      cacheConnection.prepareUpdate(table, query.getStatement().getQuery(), results.getColumns(), neverFull, alwaysFull, null);
      while (results.next()) {
        cacheConnection.updateRow(results);
        if (cacheConnection.getAffectedRows() > 0) {
          ++cnt;
        }
      }
      cacheConnection.complete(true);
      finalRecords = cnt;
    }
    catch (final Exception ex) {
      cacheConnection.complete(false);
      throw ex;
    }
    finally {
      if (results != null) {
        results.close();
      }
    }
    return new ListResult(finalRecords);
  }

  public CacheConnection createCacheConnection() throws Exception {
    // Each call builds a new, unconnected CacheConnection from the current driver, connection
    // string, database type, settings and schema. An unrecognized cachedbtype throws here.
    final CacheConnection cacheConnection = new CacheConnection(this.getCacheDriver(), this.getCacheConnectionString(), this.getCacheDbType(), this.getCacheSettings(), this.getCacheSchema());
    cacheConnection.owner = this.session;
    return cacheConnection;
  }

  /**
   * Writes the QueryCache property only when the value changes: the number when positive, null
   * otherwise. A positive duration attaches a store under the current signature when none is
   * attached, and any other value drops it. For example, changing 60 to 0 clears the property and
   * drops the store.
   */
  public void setQueryCacheDuration(final int seconds) throws Exception {
    if (this.queryCacheDuration != seconds) {
      this.queryCacheDuration = seconds;
      this.session.setProperty("QueryCache", (this.queryCacheDuration > 0) ? (seconds + "") : null);
    }
    if (this.queryCacheDuration > 0) {
      if (this.queryCacheStore == null) {
        this.queryCacheStore = QueryCache.find(this.cacheSignature);
        if (this.queryCacheStore == null) {
          this.queryCacheStore = QueryCache.create(this.cacheSignature);
        }
      }
    }
    else {
      this.queryCacheStore = null;
    }
  }

  /**
   * Returns one shared monitor per table name, whatever its case. Creation happens under the lock,
   * so threads asking for "orders" and "ORDERS" receive the same object.
   */
  public static Object getLockObject(final String tableName) {
    synchronized (SchemaCacheManager.lock) {
      final String tn = tableName.toUpperCase();
      Object lok;
      if (SchemaCacheManager.lockObjects.containsKey(tn)) {
        lok = SchemaCacheManager.lockObjects.get(tn);
      }
      else {
        lok = new Object();
        SchemaCacheManager.lockObjects.put(tn, lok);
      }
      return lok;
    }
  }

  /**
   * Replaces the cached rows for tableName with rows, via a DELETE filtered on the tablename
   * column and then saveRows. It returns false on a null connection, null or empty rows, a null
   * table, or any exception. If both case settings are on, upper-casing runs first and
   * lower-casing wins.
   */
  public boolean replaceRows(final DbConnection dbConnection, final TableRef table, final List<ColumnDefinition> rows, String tableName) {
    boolean success = false;
    if (dbConnection != null) {
      if (rows != null) {
        if (rows.size() != 0) {
          if (table != null) {
            if (!table.equals("")) {
              if (this.getCacheSettings().isStoresUpperCase()) {
                tableName = tableName.toUpperCase();
              }
              if (this.getCacheSettings().isStoresLowerCase()) {
                tableName = tableName.toLowerCase();
              }
                try {
                  // The DELETE runs only when the table already exists in the cache schema;
                  // otherwise saveRows creates it.
                  if (DbHelper.tableExists(dbConnection, table, this.getCacheSchema())) {
                    if (tableName != null) {
                      if (tableName.length() > 0) {
                        // Single quotes are doubled for the SQL literal. For example, O'Brien
                        // gives tablename = 'O''Brien'.
                        tableName = "tablename = '" + tableName.replace("'", "''") + "'";
                      }
                    }
                    DbHelper.execute(dbConnection, StringUtil.format("DELETE FROM {0} WHERE ({1})", new String[] { dbConnection.getTableName(table), tableName }));
                  }
                  success = this.saveRows(dbConnection, table, rows);
                }
                catch (final Exception ex) {
                  success = false;
                }
            }
          }
        }
      }
    }
    return success;
  }

  /**
   * These methods pass the signature and duration current at call time to the private store and
   * lookup methods. Entries stored before the signature changes are not found in the shared cache
   * afterwards.
   */
  public void cacheSchemas(final String catalogName, final SchemaInfo[] schemaCollection) {
    this.storeSchemas(this.cacheSignature, catalogName, schemaCollection, this.schemaCacheDuration);
  }

  public SchemaInfo[] getCachedSchemas(final String catalogName) {
    return this.lookupSchemas(this.cacheSignature, catalogName, this.schemaCacheDuration);
  }

  public void cacheTable(final TableRef table, final TableInfo tableItem, final TableType type) {
    this.storeTable(this.cacheSignature, table, tableItem, type, this.schemaCacheDuration);
  }

  public void cacheIndex(final TableRef table, final IndexInfo indexCollection) {
    this.storeIndex(this.cacheSignature, table, indexCollection, this.schemaCacheDuration);
  }

  public TableInfo getCachedTable(final TableRef table, final TableType type) {
    return this.lookupTable(this.cacheSignature, table, type, this.schemaCacheDuration);
  }

  public TableInfo[] getCachedTables(final TableType type) {
    return this.lookupTables(this.cacheSignature, type, this.schemaCacheDuration);
  }

  public IndexInfo[] getCachedIndexes() {
    return this.lookupIndexes(this.cacheSignature, this.schemaCacheDuration);
  }

  public void cacheColumns(final TableRef table, final ColumnInfo2[] columnCollection) {
    this.storeColumns(this.cacheSignature, table, columnCollection, this.schemaCacheDuration);
  }

  public void cacheParameters(final TableRef table, final ParameterInfo[] paramCollection) {
    this.storeParameters(this.cacheSignature, table, paramCollection, this.schemaCacheDuration);
  }

  public ColumnInfo2[] getCachedColumns(final TableRef table) {
    return this.lookupColumns(this.cacheSignature, table, this.schemaCacheDuration);
  }

  public ParameterInfo[] getCachedParameters(final TableRef table) {
    return this.lookupParameters(this.cacheSignature, table, this.schemaCacheDuration);
  }

  /**
   * Creates the metadata store on first use, bound to this session, and returns the same instance
   * on later calls.
   */
  public MetadataStore getMetadataStore() {
    if (this.metadataStore == null) {
      this.metadataStore = new MetadataStore(null);
      this.metadataStore.setConnection(this.session);
    }
    return this.metadataStore;
  }

  /**
   * Creates and connects a non-persistent Derby database named "C" plus the user connection id,
   * under tempdblocation or in memory. For example, with no property and id 7 the URL is
   * "jdbc:derby:memory:C7;create=true". With "db/" it is "jdbc:derby:db/C7;create=true", since no
   * separator is added before the prefix. A failure is logged at level 3 and rethrown as a
   * ConnectionException.
   */
  public CacheConnection createTempDatabase() throws Exception {
    final String temploc = this.session.getProperty("tempdblocation");
    try {
      String path = ":memory:";
      if (temploc != null && temploc.length() > 0) {
        path = temploc;
      }
      final String prefix = "C" + this.session.getUserConnectionId();
      this.tempDatabase = new CacheConnection(DERBY_DRIVER, "jdbc:derby" + (path.startsWith(":") ? "" : ":") + path + prefix + ";create=true");
      final CacheSettings settings = new CacheSettings();
      settings.setPersistent(false);
      this.tempDatabase.setSettings(settings);
      this.tempDatabase.connect();
    }
    catch (final Exception ex) {
      final String err = "Temp database creation failed. Error: " + StringUtil.toText(ex);
      this.session.logMessage(err, 3);
      throw MetadataException.create("ConnectionException", "Temp database creation failed. Error: {0}", new Object[] { StringUtil.toText(ex) });
    }
    this.session.logMessage("Temp database created successfully.", 3);
    return this.tempDatabase;
  }

  /**
   * Returns null instead of throwing when the connection fails, so callers must check the result.
   */
  public DbConnection openDbConnection(final String tableName, final String database) {
    DbConnection dbConnection = null;
    try {
      dbConnection = DbHelper.connect(tableName, database, this.getCacheSettings());
    }
    catch (final Exception e) {
      dbConnection = null;
    }
    return dbConnection;
  }

  public void closeDbConnection(final DbConnection dbConnection) throws SQLException {
    if (dbConnection != null) {
      dbConnection.close();
    }
  }

  /**
   * Returns null when tableRef is null, its schema is empty, or there is no connection. Otherwise
   * it returns the rows, possibly none, with each value as text and null as the empty string. The
   * table name and where are cased together per the settings, and where becomes an equality filter
   * on the quoted tablename column. Any read error clears the list and drops the cached table,
   * ignoring drop errors.
   */
  public List<ColumnDefinition> loadRows(final DbConnection dbConnection, final TableRef tableRef, String where) {
    final List<ColumnDefinition> rows = new ArrayList<ColumnDefinition>();
    if (tableRef != null && tableRef.getSchema().length() != 0) {
      if (dbConnection != null) {
        if (where == null) {
          where = "";
        }
        String tableName = tableRef.getName();
        if (this.getCacheSettings().isStoresUpperCase()) {
          tableName = tableName.toUpperCase();
          where = where.toUpperCase();
        }
        else if (this.getCacheSettings().isStoresLowerCase()) {
          tableName = tableName.toLowerCase();
          where = where.toLowerCase();
        }
        // The rebuilt reference uses the cased name as both name and alias, so the existence check
        // and the select match the stored casing.
        final TableRef table = new TableRef(tableRef.getCatalog(), tableRef.getSchema(), tableName, tableName);
        try {
          if (DbHelper.tableExists(dbConnection, table, this.getCacheSchema())) {
            if (where != null) {
              if (where.length() > 0) {
                where = dbConnection.quoteIdentifier("tablename") + "= '" + where.replace("'", "''") + "'";
              }
            }
            dbConnection.executeQuery(DbHelper.buildSelect(dbConnection, table, where), false);
            dbConnection.fetch();
            while (dbConnection.nextRow()) {
              final EntityMetadata metadataEntity = new EntityMetadata();
              final RowBuilder builder = new RowBuilder(metadataEntity);
              builder.setIgnoreCase(true);
              final ColumnDefinition row = builder;
              final int count = dbConnection.getColumnCount();
              for (int i = 0; i < count; ++i) {
                Object obj = dbConnection.getValue(i);
                if (obj == null) {
                  obj = "";
                }
                row.put(dbConnection.getColumnName(i), obj.toString());
              }
              rows.add(row);
            }
          }
        }
        catch (final Exception e) {
          rows.clear();
          try {
            DbHelper.dropTable(dbConnection, table);
          }
          catch (final Exception ex) {}
        }
        return rows;
      }
    }
    return null;
  }

  /**
   * Creates the table when it is absent, then inserts each row through a parameterized INSERT and
   * returns true. On a failure it drops the table and returns false. The table name is cased per
   * the settings, as in loadRows, so both methods address the same table.
   */
  public boolean saveRows(final DbConnection dbConnection, final TableRef tableRef, final List<ColumnDefinition> rows) throws SQLException {
    String tableName = tableRef.getName();
    if (this.getCacheSettings().isStoresUpperCase()) {
      tableName = tableName.toUpperCase();
    }
    else if (this.getCacheSettings().isStoresLowerCase()) {
      tableName = tableName.toLowerCase();
    }
    final TableRef table = new TableRef(tableRef.getCatalog(), tableRef.getSchema(), tableName, tableName);
    boolean success = false;
    dbConnection.prepare();
    if (dbConnection != null) {
      if (rows != null) {
        if (rows.size() != 0) {
          if (table != null) {
            if (!table.equals("")) {
              try {
                String sql = "";
                String columns = "";
                String delimColumns = "";
                final Vector<String> cols = new Vector<String>();
                // Columns come from the first row's keys, each typed as the connection's string
                // type with size 2000. For example, keys a and b give CREATE TABLE t (a ..., b
                // ...) and INSERT INTO t (a,b) VALUES (?,?) after quoting.
                for (final String col : rows.get(0).getKeys()) {
                  if (!columns.equals("")) {
                    sql += ",";
                    columns += ",";
                    delimColumns += ",";
                  }
                  cols.add(col);
                  sql = sql + dbConnection.quoteIdentifier(col) + " " + dbConnection.getTypeName("string", 2000);
                  columns += dbConnection.quoteIdentifier(col);
                  delimColumns += "?";
                }
                final String insert = "INSERT INTO " + dbConnection.getTableName(table) + " (" + columns + ") VALUES (" + delimColumns + ")";
                sql = "CREATE TABLE " + dbConnection.getTableName(table) + " (" + sql + ")";
                try {
                  if (!DbHelper.tableExists(dbConnection, table, this.getCacheSchema())) {
                    DbHelper.execute(dbConnection, sql);
                  }
                  for (final ColumnDefinition row : rows) {
                    final Vector<Object> vals = new Vector<Object>();
                    // Values are taken in the first row's key order, so every row must use the
                    // same keys as the first one.
                    for (int i = 0; i < cols.size(); ++i) {
                      vals.add(row.get(cols.get(i)));
                    }
                    DbHelper.executeWithParameters(dbConnection, insert, vals);
                  }
                }
                finally {
                }
                success = true;
              }
              catch (final Exception ignored) {
                if (dbConnection != null) {
                  // Dropping the whole table means a failed save also removes rows stored by
                  // earlier calls.
                  DbHelper.dropTable(dbConnection, table);
                }
                success = false;
              }
            }
          }
        }
      }
    }
    return success;
  }

  public void purgeExpired() {
    // Purges the shared caches and the instance cache with the default age.
    this.purge(DEFAULT_CACHE_TIMEOUT);
  }

  /**
   * Prefers the directory of the session location joined with defaultCacheName, then the resolved
   * location joined with it. A URL location skips both. Otherwise it takes the code source's file
   * name without its extension, resolves it through the session, and probes that path by creating
   * and deleting a file. The resolved path is returned.
   */
  public String getDefaultCacheLocation() throws QueryException {
    String cacheDir = "";
    this.session.validateLocation();
    final String location = this.session.getLocation();
    String directory = StringUtil.getDirectory(location);
    String tempCacheFile = this.session.resolveFile(this.session.getLocation(), false);
    if (StringUtil.isUrl(location)) {
      tempCacheFile = "";
      directory = "";
    }
    if (!StringUtil.isEmpty(directory)) {
      return StringUtil.joinPath(directory, this.defaultCacheName);
    }
    if (!StringUtil.isEmpty(tempCacheFile)) {
      return StringUtil.joinPath(tempCacheFile, this.defaultCacheName);
    }
    try {
      // For example, a code source path ending in "/lib/app.jar" gives "app" after the name is
      // taken and the last dot is cut.
      String jarPath = URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
      if (jarPath.startsWith("\\") || jarPath.startsWith("/")) {
        jarPath = jarPath.substring(1);
      }
      cacheDir = new File(jarPath).getName();
      final int dotpos = cacheDir.lastIndexOf('.');
      if (dotpos > -1) {
        cacheDir = cacheDir.substring(0, dotpos);
      }
    }
    catch (final Exception ex) {}
    tempCacheFile = this.session.resolveFile(cacheDir, true);
    cacheDir = tempCacheFile;
    boolean verified = true;
    // The probe runs under the lock, so two managers cannot create and delete the same file at the
    // same time.
    synchronized (SchemaCacheManager.lock) {
      File f = new File(tempCacheFile);
      if (!f.exists()) {
        try {
          verified = f.createNewFile();
        }
        catch (final Exception ex2) {}
        finally {
          if (f.exists()) {
            try {
              f.delete();
            }
            catch (final Exception ex3) {}
          }
        }
        verified = (verified || f.exists());
      }
      if (!verified && !f.canRead() && !f.canWrite()) {
        verified = false;
      }
      else {
        verified = true;
      }
    }
    if (!verified) {
      tempCacheFile = cacheDir;
    }
    return tempCacheFile;
  }

  /**
   * The cachedriver property wins. Otherwise cacheprovider is used, replaced by the Android SQLite
   * driver when the session's driver name equals "Android JDBC Driver" ignoring case. An empty
   * result falls back to Derby.
   */
  public String getCacheDriver() {
    String driver = this.session.getProperty("cachedriver");
    if (StringUtil.isEmpty(driver)) {
      driver = this.session.getProperty("cacheprovider");
      final String m = this.session.getDriverInfo().getName();
      if (!StringUtil.isEmpty(m)) {
        if (StringUtil.equalsIgnoreCase(m, "Android JDBC Driver")) {
          driver = ANDROID_SQLITE_DRIVER;
        }
      }
    }
    if (driver != null && driver.length() > 0) {
      return driver;
    }
    return DERBY_DRIVER;
  }

  /**
   * A set cacheconnection property wins. Derby builds "jdbc:derby:<location>;create=true", writing
   * a computed default location back to cachelocation so later calls reuse it. For example,
   * cachelocation "data/cache" gives "jdbc:derby:data/cache;create=true". Android SQLite uses the
   * location itself, or "cache.db". Other drivers return the property as read.
   */
  public String getCacheConnectionString() throws QueryException {
    final String driver = this.getCacheDriver();
    String dbConnStr = this.session.getProperty("cacheconnection");
    if (StringUtil.isEmpty(dbConnStr)) {
      if (driver.toLowerCase().equals(DERBY_DRIVER.toLowerCase())) {
        String cacheLoc = this.getCacheLocation();
        if (StringUtil.isEmpty(cacheLoc)) {
          cacheLoc = this.getDefaultCacheLocation();
          this.session.setProperty("cachelocation", cacheLoc);
        }
        dbConnStr = "jdbc:derby:" + cacheLoc + ";create=true";
      }
      else if (StringUtil.equalsIgnoreCase(driver, ANDROID_SQLITE_DRIVER)) {
        String cacheLoc = this.getCacheLocation();
        if (StringUtil.isEmpty(cacheLoc)) {
          cacheLoc = "cache.db";
        }
        dbConnStr = cacheLoc;
      }
    }
    return dbConnStr;
  }

  public String getCacheLocation() {
    // The raw cachelocation property is passed through AbstractJiraConnection.expandPath before
    // use.
    return AbstractJiraConnection.expandPath(this.session.getProperty("cachelocation"));
  }

  public CacheSettings getCacheSettings() {
    CacheSettings settings;
    try {
      // Parsed again from the session's properties on each call. A QueryException yields default
      // settings rather than failing.
      settings = CacheSettings.parse(this.session.serializeProperties(false), (ConfigSource)null);
    }
    catch (final QueryException ex) {
      settings = new CacheSettings();
    }
    return settings;
  }

  /**
   * Skips a null or empty collection and an empty catalog. The key is the upper-cased catalog. The
   * shared cache always gets the entry, and the instance cache gets it too when maxAge is 0.
   */
  private void storeSchemas(final String sig, final String catalogName, final SchemaInfo[] schemaCollection, final int maxAge) {
    if (schemaCollection == null || schemaCollection.length == 0) {
      return;
    }
    if (catalogName == null || catalogName.length() == 0) {
      return;
    }
    getSchemaCache(sig).putSchemas(catalogName.toUpperCase(), schemaCollection);
    if (maxAge == 0) {
      this.schemaCache.putSchemas(catalogName.toUpperCase(), schemaCollection);
    }
    this.session.logMessage("Caching " + schemaCollection.length + " schemas of the catalog " + catalogName + ".", 5);
  }

  /**
   * A non-zero maxAge reads the shared cache with that age. Zero reads the instance cache with
   * DEFAULT_CACHE_TIMEOUT, so with a duration of 0 the shared cache is never consulted. A null
   * catalog is passed on as a null key.
   */
  private SchemaInfo[] lookupSchemas(final String sig, final String catalogName, final int maxAge) {
    final String key = (catalogName == null) ? null : catalogName.toUpperCase();
    SchemaInfo[] schemaCollection;
    if (maxAge != 0) {
      schemaCollection = getSchemaCache(sig).getSchemas(key, maxAge);
    }
    else {
      schemaCollection = this.schemaCache.getSchemas(key, DEFAULT_CACHE_TIMEOUT);
    }
    if (schemaCollection != null) {
      schemaCollection = ArrayCopier.copy(schemaCollection);
      this.session.logMessage("Retrieved " + schemaCollection.length + " cached schema of the catalog " + catalogName + ".", 5);
    }
    return schemaCollection;
  }

  /**
   * The key is the upper-cased full name. Only the table and view types are stored; any other type
   * is dropped.
   */
  private void storeTable(final String sig, final TableRef table, final TableInfo tableItem, final TableType type, final int maxAge) {
    final String tableName = table.getFullName();
    if (tableItem == null || tableName.length() == 0) {
      return;
    }
    final SchemaCache schemaCache = getSchemaCache(sig);
    if (type == TableType.ST_TABLE) {
      schemaCache.putTable(tableName.toUpperCase(), tableItem);
      if (maxAge == 0) {
        this.schemaCache.putTable(tableName.toUpperCase(), tableItem);
      }
    }
    else if (type == TableType.ST_VIEW) {
      schemaCache.putView(tableName.toUpperCase(), tableItem);
      if (maxAge == 0) {
        this.schemaCache.putView(tableName.toUpperCase(), tableItem);
      }
    }
  }

  /**
   * Indexes are keyed by the upper-cased full table name. An empty name or null collection is
   * skipped.
   */
  private void storeIndex(final String sig, final TableRef table, final IndexInfo indexCollection, final int maxAge) {
    final String tableName = table.getFullName();
    if (indexCollection == null || tableName.length() == 0) {
      return;
    }
    getSchemaCache(sig).putIndex(tableName.toUpperCase(), indexCollection);
    if (maxAge == 0) {
      this.schemaCache.putIndex(tableName.toUpperCase(), indexCollection);
    }
  }

  /**
   * The emptiness check uses the plain name, but the key is the upper-cased full name.
   */
  private void storeColumns(final String sig, final TableRef table, final ColumnInfo2[] columnCollection, final int maxAge) {
    if (columnCollection == null || columnCollection.length == 0) {
      return;
    }
    if (table == null || table.getName().length() == 0) {
      return;
    }
    getSchemaCache(sig).putColumns(table.getFullName().toUpperCase(), columnCollection);
    if (maxAge == 0) {
      this.schemaCache.putColumns(table.getFullName().toUpperCase(), columnCollection);
    }
    this.session.logMessage("Caching " + columnCollection.length + " columns of the table " + table + ".", 5);
  }

  /**
   * Procedure parameters reuse TableRef, keyed by the upper-cased full name.
   */
  private void storeParameters(final String sig, final TableRef table, final ParameterInfo[] paramCollection, final int maxAge) {
    final String procedureName = table.getFullName();
    if (paramCollection == null || paramCollection.length == 0) {
      return;
    }
    if (procedureName == null || procedureName.length() == 0) {
      return;
    }
    getSchemaCache(sig).putParameters(procedureName.toUpperCase(), paramCollection);
    if (maxAge == 0) {
      this.schemaCache.putParameters(procedureName.toUpperCase(), paramCollection);
    }
    this.session.logMessage("Caching " + paramCollection.length + " parameters of the procedure " + procedureName + ".", 5);
  }

  /**
   * Types other than table and view give null.
   */
  private TableInfo[] lookupTables(final String sig, final TableType type, final int maxAge) {
    TableInfo[] schemaCollection = null;
    if (type == TableType.ST_TABLE) {
      if (maxAge != 0) {
        schemaCollection = getSchemaCache(sig).getTables(maxAge);
      }
      else {
        schemaCollection = this.schemaCache.getTables(DEFAULT_CACHE_TIMEOUT);
      }
    }
    else if (type == TableType.ST_VIEW) {
      if (maxAge != 0) {
        schemaCollection = getSchemaCache(sig).getViews(maxAge);
      }
      else {
        schemaCollection = this.schemaCache.getViews(DEFAULT_CACHE_TIMEOUT);
      }
    }
    return schemaCollection;
  }

  private IndexInfo[] lookupIndexes(final String sig, final int maxAge) {
    IndexInfo[] schemaCollection = null;
    if (maxAge != 0) {
      schemaCollection = getSchemaCache(sig).getIndexes(maxAge);
    }
    else {
      schemaCollection = this.schemaCache.getIndexes(DEFAULT_CACHE_TIMEOUT);
    }
    return schemaCollection;
  }

  /**
   * An empty full name or a miss gives null. A hit is returned through clone().
   */
  private TableInfo lookupTable(final String sig, final TableRef table, final TableType type, final int maxAge) {
    final String tableName = table.getFullName();
    if (tableName == null || tableName.length() <= 0) {
      return null;
    }
    TableInfo tableItem = null;
    if (type == TableType.ST_TABLE) {
      if (maxAge != 0) {
        tableItem = getSchemaCache(sig).getTable(tableName.toUpperCase(), maxAge);
      }
      else {
        tableItem = this.schemaCache.getTable(tableName.toUpperCase(), DEFAULT_CACHE_TIMEOUT);
      }
    }
    else if (type == TableType.ST_VIEW) {
      if (maxAge != 0) {
        tableItem = getSchemaCache(sig).getView(tableName.toUpperCase(), maxAge);
      }
      else {
        tableItem = this.schemaCache.getView(tableName.toUpperCase(), DEFAULT_CACHE_TIMEOUT);
      }
    }
    return (tableItem == null) ? null : tableItem.clone();
  }

  private ColumnInfo2[] lookupColumns(final String sig, final TableRef table, final int maxAge) {
    ColumnInfo2[] schemaCollection = null;
    if (maxAge != 0) {
      schemaCollection = getSchemaCache(sig).getColumns(table.getFullName().toUpperCase(), maxAge);
    }
    else {
      schemaCollection = this.schemaCache.getColumns(table.getFullName().toUpperCase(), DEFAULT_CACHE_TIMEOUT);
    }
    if (schemaCollection != null) {
      schemaCollection = ArrayCopier.copy(schemaCollection);
      this.session.logMessage("Retrieved " + schemaCollection.length + " cached columns of the table " + table.getName() + ".", 5);
    }
    return schemaCollection;
  }

  private ParameterInfo[] lookupParameters(final String sig, final TableRef table, final int maxAge) {
    final String procedureName = table.getFullName();
    ParameterInfo[] schemaCollection = null;
    if (maxAge != 0) {
      schemaCollection = getSchemaCache(sig).getParameters(procedureName.toUpperCase(), maxAge);
    }
    else {
      schemaCollection = this.schemaCache.getParameters(procedureName.toUpperCase(), DEFAULT_CACHE_TIMEOUT);
    }
    if (schemaCollection != null) {
      schemaCollection = ArrayCopier.copy(schemaCollection);
      this.session.logMessage("Retrieved " + schemaCollection.length + " cached parameters of the procedure " + procedureName + ".", 5);
    }
    return schemaCollection;
  }

  /**
   * The shared caches are purged only for a positive maxAge. The instance cache is always purged
   * with the default age. Both happen under the lock, so iteration does not meet a concurrent
   * insert from getSchemaCache.
   */
  private void purge(final int maxAge) {
    synchronized (SchemaCacheManager.lock) {
      if (maxAge > 0) {
        final Set<String> keys = SchemaCacheManager.schemaCaches.keySet();
        for (final String key : keys) {
          SchemaCacheManager.schemaCaches.get(key).purge(maxAge);
        }
      }
      this.schemaCache.purge(DEFAULT_CACHE_TIMEOUT);
    }
  }

  /**
   * Matches names ignoring case. An absent or empty property gives Generic, and an unrecognized
   * value throws a ConnectionException.
   */
  private DbType getCacheDbType() throws Exception {
    final String dbType = this.session.getProperty("cachedbtype");
    if (dbType != null && dbType.length() > 0) {
      if (dbType.equalsIgnoreCase("MySQL")) {
        return DbType.MySQL;
      }
      if (dbType.equalsIgnoreCase("SQLServer")) {
        return DbType.SQLServer;
      }
      if (dbType.equalsIgnoreCase("Derby")) {
        return DbType.Derby;
      }
      if (dbType.equalsIgnoreCase("Oracle")) {
        return DbType.Oracle;
      }
      if (dbType.equalsIgnoreCase("PostgreSQL")) {
        return DbType.PostgreSQL;
      }
      if (dbType.equalsIgnoreCase("Generic")) {
        return DbType.Generic;
      }
      throw MetadataException.create("ConnectionException", "The value for Cache DB Type was not recognized: [{0}]. Possible values are 'MySQL', 'SQLServer', 'Oracle', and 'Generic'.", new Object[] { dbType });
    }
    return DbType.Generic;
  }

  /**
   * Signatures that differ only in case share one cache. For example, "A=1" and "a=1" both map to
   * "a=1".
   */
  private static SchemaCache getSchemaCache(final String sig) {
    SchemaCache schemaCache = null;
    final String sigLower = sig.toLowerCase();
    synchronized (SchemaCacheManager.lock) {
      schemaCache = SchemaCacheManager.schemaCaches.get(sigLower);
      if (schemaCache == null) {
        schemaCache = new SchemaCache();
        SchemaCacheManager.schemaCaches.put(sigLower, schemaCache);
      }
    }
    return schemaCache;
  }

  private static boolean isFile(final String loc) {
    boolean isFile = false;
    try {
      isFile = ValueChecker.isFile(loc);
    }
    catch (final Exception ex) {}
    return isFile;
  }

  private static int parseInt(final String val, final int defaultVal) {
    int retVal = defaultVal;
    try {
      retVal = Integer.parseInt(val);
    }
    catch (final Exception ignored) {
      // empty catch block
    }
    return retVal;
  }

  /**
   * Joins the configured list and maintainTableList with a comma and matches tableName against
   * each item ignoring case. For example, config "orders" plus "Items" gives "orders,Items", which
   * matches "ITEMS". An empty combined list matches nothing.
   */
  public static boolean isReplicatedTable(final String tableName, final String maintainTableList) {
    final String configTableList = Config.source.getString(ConfigKey.ReplicateQueryIndividualRecords);

    String tableList = configTableList;

    if (maintainTableList != null && !maintainTableList.equals("")) {
      final String tableListString = (configTableList == null) ? "" : configTableList;
      final StringBuilder sb = new StringBuilder();
      sb.append(tableListString);
      if (!tableListString.endsWith(",")) {
        sb.append(",");
      }
      sb.append(maintainTableList);
      tableList = sb.toString();
    }

    boolean returnValue = false;

    if (tableList == null || tableList.equals("")) {
      returnValue = false;
    } else {
      final String[] list = StringUtil.split(tableList, true, ",");
      for (final String item : list) {
        if (item.toLowerCase().equals(tableName.toLowerCase())) {
          returnValue = true;
        }
      }
    }

    return returnValue;
  }

  private String getCacheSchema() {
    return this.session.getProperty("cacheschema");
  }

  /** The statement running on the cache: the replicator of a REPLICATE. */
  public static final class CacheHandle {
    public CacheReplicator replicator;
  }

  /**
   * One handle per manager. The handle itself is fixed while its replicator field changes.
   */
  public final CacheHandle cacheHandle = new CacheHandle();

  /** The cache database CHECKCACHE reads and repairs. */
  public CacheConnection checkCacheConnection = null;

  /** Writes of cache statements on or off (off: the rows are read but not cached). */
  public void setEnabled(final boolean enabled) {
    // cacheQuery reads the flag at the start of each call, so a change takes effect on the next
    // statement.
    this.disabled = !enabled;
  }

  /**
   * Starts the cache for the opened connection: the signature its metadata is shared under, writes on again (the
   * connection's own defaults set at open turned them off), the cache database when a cache property is set, and the
   * metadata store for CacheMetadata.
   */
  public void initialize() throws Exception {
    // The signature is built first because the query cache store and the shared metadata caches
    // are keyed by it.
    this.updateCacheSignature(true);
    this.setEnabled(true);
    if (this.queryCacheDuration > 0) {
      // Dropping the store makes setQueryCacheDuration look it up again under the new signature
      // instead of the one loadSettings used.
      this.queryCacheStore = null;
      this.setQueryCacheDuration(this.queryCacheDuration);
    }
    // The first non-empty property among the four opens and connects the cache connection, and the
    // break prevents a second open.
    for (final String name : new String[] { "cachelocation", "cacheconnection", "cachedriver", "cacheprovider" }) {
      if (!StringUtil.isEmpty(this.session.getProperty(name))) {
        this.openCacheConnection();
        this.cacheConnection.connect();
        break;
      }
    }
    // cachemetadata defaults to false, and the metadata store is created only when it is true.
    if (this.session.getBooleanProperty("cachemetadata", false)) {
      this.getMetadataStore();
    }
  }

  /** Forgets the connection's metadata and closes the cache databases. */
  public void clear() throws Exception {
    // Only the instance cache is cleared; the shared caches remain. Emptying the signature makes
    // unforced updateCacheSignature calls return early until initialize runs again.
    this.schemaCache.clear();
    this.cacheSignature = "";
    this.close();
  }

  public ProcedureInfo[] lookupProcedures() {
    // Follows the same rule as the other lookups. A non-zero duration reads the shared cache, and
    // 0 reads the instance cache with the default age.
    final ProcedureInfo[] procedures = (this.schemaCacheDuration != 0) ? getSchemaCache(this.cacheSignature).getProcedures(this.schemaCacheDuration) : this.schemaCache.getProcedures(DEFAULT_CACHE_TIMEOUT);
    return (procedures == null) ? null : ArrayCopier.copy(procedures);
  }

  public void cacheProcedure(final TableRef procedure, final ProcedureInfo procedureInfo) {
    // Always stores in the shared cache under the upper-cased full name, and also in the instance
    // cache when the duration is 0.
    final String name = procedure.getFullName().toUpperCase();
    getSchemaCache(this.cacheSignature).putProcedure(name, procedureInfo);
    if (this.schemaCacheDuration == 0) {
      this.schemaCache.putProcedure(name, procedureInfo);
    }
  }
}
