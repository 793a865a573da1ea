/*
 * Models a JIRA data connection whose settings live in a normalized property table and whose work
 * goes to a lazily created DatabaseSession. open() runs openInternal, which merges nested property
 * strings, pushes matching ConfigKey values into Config.source, loads runtime and system settings,
 * starts logging, connects the driver, fills default catalog and schema names, and registers the
 * instance. close() disconnects and resetState clears properties, cache and driver. Metadata
 * requests for schemas, tables, views, columns, procedures and parameters check the
 * SchemaCacheManager first, fall back to the driver, and can upper-case names. cacheReferences
 * walks a parsed statement and maps each table alias to its column metadata.
 */
package PrilaTix;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Subclasses supply only getDialect here. Every other member works on the shared property table,
 * the metadata cache and the driver held by this instance.
 */
public abstract class AbstractJiraConnection implements LogSink, ConnectionInfo {
  /**
   * One lock shared by every instance. It serializes schema, table, view, procedure and parameter
   * queries and the counter in nextUniqueId. Column queries use a per-table lock from
   * SchemaCacheManager instead.
   */
  public static final Object metadataLock = new Object();

  /**
   * Read and incremented only inside nextUniqueId under metadataLock, so the first connection
   * created gets id "1", the next "2", and so on.
   */
  private static long connectionCounter = 1L;
  public static final String DEFAULT_CATALOG = "CData";
  /**
   * serializeProperties always skips this key, whatever flags it is given.
   */
  public static final String CONNECTION_OBJECT_KEY = "connectionobject";
  public static final int UNSET_VALUE = -1;

  public static final int FLAG_16 = 16;
  public static final int FLAG_256 = 256;
  public static final int FLAG_4096 = 4096;
  public static final int FLAG_65536 = 65536;
  public static final int FLAG_1048576 = 1048576;
  public static final int FLAG_16777216 = 16777216;

  public int logLevel;

  public static final String DEFAULT_TIMEOUT_SECONDS = "600";

  /**
   * Keys are stored after StringUtil.normalizeKey with whitespace removed (see putProperty).
   * Values are usually Strings, and getProperty reads any other value as null. resetState swaps in
   * an empty table.
   */
  private Hashtable<String, Object> properties;

  private ConnectionStringBuilder connectionStringBuilder;

  /**
   * Built on first use by getDriver and dropped by resetState, so the next getDriver call after a
   * close creates a fresh session.
   */
  private DatabaseSession driver;

  /**
   * Every putProperty call disables this cache, and openInternal enables it again once the
   * settings are loaded.
   */
  private SchemaCacheManager metadataCache;
  private EventHandler eventHandler;
  private String instanceId;
  private String logHandle;
  private String userConnectionId;
  /**
   * Holds the last result kept by setSessionState. resetState closes it, and lookup returns it
   * only when its query name matches.
   */
  private ResultFetcher sessionState;
  private MetadataInfo metadataInfo;
  /**
   * Set true only as the last step of openInternal, after registration. Until then getCatalog and
   * getSchema fall back to built-in names, and setProperty accepts any name.
   */
  private boolean connected;

  public AbstractJiraConnection() {
    this(null);
  }

  /**
   * The metadata cache is created before the connection string is parsed. parse receives this
   * connection, and any property it stores through putProperty reaches metadataCache.setEnabled,
   * which needs the cache to exist.
   */
  public AbstractJiraConnection(String connectionString) {
    this.logLevel = -1;

    this.properties = new Hashtable<>();
    this.connectionStringBuilder = new ConnectionStringBuilder();
    this.instanceId = IdGenerator.newId();
    this.logHandle = null;
    this.userConnectionId = null;

    this.connected = false;
    this.eventSink = null;
    this.logListener = null;
    this.emptyValueMode = ValueMode.DEFAULT;
    this.nullValueMode = ValueMode.NONE;
    this.functionRegistry = new FunctionRegistry();
    this.keepAlive = false;

    this.logSink = null;
    this.logMode = -1;

    // Replaces the null set a few lines above with the next counter value, so every instance has a
    // distinct user connection id for log lines and the "_userconnection" virtual property.
    this.userConnectionId = nextUniqueId();
    this.metadataCache = new SchemaCacheManager(this);
    this.eventHandler = null;

    this.connectionStringBuilder.parse(connectionString, this);
  }

  @Override
  public String getCatalog() {
    // The property name comes from the CatalogProperty config value when it is set, else
    // "catalog". Before connecting, a missing value becomes "CData". After connecting, a missing
    // or empty value becomes "". With UpperCaseIdentifiers true, a stored "Main" is returned as
    // "MAIN".
    String catalog = null;
    String catalogProperty = Config.source.getString(ConfigKey.CatalogProperty);
    if (StringUtil.isEmpty(catalogProperty)) {
      catalog = getProperty("catalog");
    } else {
      catalog = getProperty(catalogProperty);
    }
    // This default applies only while unconnected. A connected instance with no catalog property
    // gets "" from the next check instead.
    if (!this.connected && catalog == null) {
      catalog = DEFAULT_CATALOG;
    }
    if (StringUtil.isEmpty(catalog)) {
      catalog = "";
    }
    if (isUpperCaseIdentifiers()) {
      catalog = catalog.toUpperCase();
    }
    return catalog;
  }

  @Override
  public String getSchema() {
    // getSchemaFilter gives "" unless AllowMultipleSchemas is enabled, so the schema usually comes
    // from the configured SchemaProperty name or from "schema". Unlike getCatalog, a connected
    // instance with no schema returns null rather than "".
    String schema = getSchemaFilter();
    if (schema == null || schema.length() <= 0) {
      String schemaProperty = Config.source.getString(ConfigKey.SchemaProperty);
      if (StringUtil.isEmpty(schemaProperty)) {
        schema = getProperty("schema");
      } else {
        schema = getProperty(schemaProperty);
      }
    }
    // Before connecting, a missing schema reads as "JIRA", the same name used by single-schema
    // mode in getSchemas and getCatalogPath.
    if (!this.connected && schema == null) {
      schema = "JIRA";
    }
    if (schema != null && isUpperCaseIdentifiers()) {
      schema = schema.toUpperCase();
    }
    return schema;
  }

  public boolean isConnected() {
    return this.connected;
  }

  /**
   * A null or empty prefix removes every property. Otherwise the match is a case-sensitive
   * startsWith against the stored, already normalized keys.
   */
  protected void removeProperties(String prefix) {
    Enumeration<String> enumeration = this.properties.keys();
    while (enumeration.hasMoreElements()) {
      String name = enumeration.nextElement();
      if (StringUtil.isEmpty(prefix) || name.startsWith(prefix)) {
        this.properties.remove(name);
      }
    }
  }

  /**
   * Errors from closing are swallowed, and the field is cleared either way, so calling this twice
   * does nothing the second time.
   */
  protected void closeLogSink() {
    if (this.logSink != null) {
      try {
        this.logSink.close();
      }
      catch (Exception ignored) {}
      this.logSink = null;
    }
  }

  private SettingsRegistry settingsRegistry;

  public void setLogSink(ResultSetBase logSink) {
    this.logSink = logSink;
  }

  public void setLogMode(int logMode) {
    this.logMode = logMode;
  }

  /**
   * The edition is read before openInternal so that it can be included in the failure message. On
   * failure both the header and the connection string are logged at level 0, and the connection
   * string is serialized with forPrint true so its values pass through maskValue or encodeValue.
   */
  public void open() throws QueryException {
    StringBuilder sb = new StringBuilder();
    String edition = this.connectionStringBuilder.getEdition();
    try {
      openInternal();
    }
    catch (Exception e) {
      sb.append("Failed to open JIRA connection. Version: [");
      sb.append("16.0.6348.0");
      sb.append("].");
      if (!StringUtil.isEmpty(edition)) {
        sb.append(" " + "Edition: [" + edition + "].");
      }
      logMessage(sb.toString(), 0);
      logMessage("Connection String: " + serializeProperties(false, true), 0);
      // Every failure from openInternal surfaces as a QueryException with code
      // "ConnectionException", whatever the original exception type was.
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
    sb.append(Messages.format("Opened {0} connection. Version: {1}.", "JIRA", "16.0.6348.0"));

    if (!StringUtil.isEmpty(edition)) {
      sb.append(" ").append(Messages.format("Edition: [{0}].", new Object[] { edition }));
    }
    logMessage(sb.toString(), 1);
    logMessage(Messages.format("Connection String: {0}", new Object[] { serializeProperties(false, true) }), 1);
    // The driver is activated only after openInternal has connected it, and only when
    // ConnectOnOpen parses as true. An unparsable value counts as false.
    if (getBooleanProperty("ConnectOnOpen", false)) {
      connectDriver();
    }
  }

  /**
   * The log sink is closed first and unconditionally. Disconnect and reset run only when
   * connected, so closing a never-opened instance only logs the close and releases the log file.
   */
  public void close() throws QueryException {
    closeLogSink();

    try {
      if (this.connected) {
        // executeDisconnect logs and swallows driver errors, so resetState still runs when the
        // disconnect fails. Only errors from resetState reach the catch below.
        executeDisconnect();
        resetState();
      }
    }
    catch (Exception e) {
      logMessage("Failed to close JIRA connection. " + StringUtil.describe(e), 1);

      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
    logMessage(Messages.format("Closed {0} connection.", new Object[] { "JIRA" }), 1);

    // Reached only when nothing above threw. The log file is released after the closing message is
    // written so that the message still lands in it.
    LogFile.close(this.logHandle);
    this.logHandle = null;
  }

  public void connectDriver() throws QueryException {
    // getDriver runs outside the try, so a failure while creating the driver propagates unwrapped,
    // while activation failures become ConnectionException.
    DatabaseSession driver = getDriver();
    try {
      driver.activate();
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  /**
   * Walks from the current driver up its parent chain and cancels the statement on the first
   * CancellableSession found, then stops. If no session in the chain can cancel, the call returns
   * without doing anything.
   */
  public void cancel() throws QueryException {
    DatabaseSession driver = getDriver();
    try {
      while (driver != null) {
        if (driver instanceof CancellableSession) {
          ((CancellableSession)driver).cancelStatement();
          return;
        }
        driver = driver.getParent();
      }
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  /**
   * In single-catalog mode the answer is always the fixed "CData" catalog, and the driver is not
   * contacted.
   */
  public String[] getCatalogs() throws QueryException {
    String[] catalogs = null;
    if (Config.source.getBoolean(ConfigKey.SupportsMultipleCatalogs, false)) {
      try {
        catalogs = getDriver().getCatalogNames();
      } catch (Exception e) {
        throw new QueryException("ConnectionException", CryptoException.messageOf(e));
      }
    } else {
      catalogs = new String[] { DEFAULT_CATALOG };
    }
    return catalogs;
  }

  /**
   * In multi-schema mode the lookup runs under metadataLock. When schema caching is on (the
   * cachemetadataschema property, defaulting to the CacheMetadataSchemas config value, itself true
   * by default), expired entries are purged and the cache is tried first, and a cache miss goes to
   * the driver.
   */
  public SchemaInfo[] getSchemas(String catalog) throws QueryException {
    SchemaInfo[] schemas = null;
    if (Config.source.getBoolean(ConfigKey.SupportsMultipleSchemas, false)) {
      try {
        synchronized (metadataLock) {
          DatabaseSession driver = getDriver();
          if (getBooleanProperty("cachemetadataschema", Config.source.getBoolean(ConfigKey.CacheMetadataSchemas, true))) {
            this.metadataCache.purgeExpired();
            schemas = this.metadataCache.getCachedSchemas(catalog);
          }
          if (schemas == null) {
            schemas = driver.getSchemas(catalog);
            if (getBooleanProperty("cachemetadataschema", Config.source.getBoolean(ConfigKey.CacheMetadataSchemas, true))) {
              // A null catalog means the driver returned schemas for all catalogs. The result is
              // split per catalog so that a later request for one catalog can hit the cache.
              if (catalog == null) {
                // Cache the schemas grouped by catalog, matching catalog names case-insensitively.
                Hashtable<Object, Object> catalogNameTable = new Hashtable<>();
                for (SchemaInfo si : schemas) {
                  String catalogName = si.getCatalog();
                  if (catalogName != null) {
                    // Upper-cased keys merge catalogs that differ only in case. For schemas in
                    // "Prod", "PROD" and "Dev", the keys are PROD and DEV, and PROD keeps
                    // whichever spelling came last. Schemas with a null catalog are left out of
                    // this grouping entirely.
                    catalogNameTable.put(catalogName.toUpperCase(), catalogName);
                  }
                }

                Enumeration<Object> catalogEnumeration = catalogNameTable.keys();
                while (catalogEnumeration.hasMoreElements()) {
                  String catalogKey = (String)catalogEnumeration.nextElement();
                  String catalogName = (String)catalogNameTable.get(catalogKey);
                  List<SchemaInfo> catalogSchemas = new ArrayList<>();
                  for (SchemaInfo si : schemas) {
                    String catalogName2 = si.getCatalog();
                    // The match is case-insensitive, so the PROD group collects the schemas from
                    // both "Prod" and "PROD" and caches them under one name.
                    if (catalogName2 != null && StringUtil.equalsIgnoreCase(catalogName2, catalogName)) {
                      catalogSchemas.add(si);
                    }
                  }
                  this.metadataCache.cacheSchemas(catalogName,
                      catalogSchemas.toArray(new SchemaInfo[catalogSchemas.size()]));
                }
              } else {
                this.metadataCache.cacheSchemas(catalog, schemas);
              }
            }
          }
        }
      } catch (Exception e) {
        throw new QueryException("ConnectionException", CryptoException.messageOf(e));
      }
    } else {
      // Single-schema mode builds one synthetic schema in catalog "CData". Its name is getSchema()
      // when AllowMultipleSchemas is enabled, else "JIRA".
      String schemaName;
      if (Config.source.getBoolean(ConfigKey.AllowMultipleSchemas, false)) {
        schemaName = getSchema();
      } else {
        schemaName = "JIRA";
      }
      schemas = new SchemaInfo[] { new SchemaInfo(DEFAULT_CATALOG, schemaName, null) };
    }
    return schemas;
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema) throws Exception {
    // A null table name asks queryTables for every table. Name filtering happens in findTables and
    // searchTables.
    return queryTables(catalog, schema, null);
  }

  @Override
  public TableInfo[] getViews(String catalog, String schema) throws Exception {
    return queryViews(catalog, schema, null);
  }

  @Override
  public ColumnInfo2[] getColumns(String catalog, String schema, final String table) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(Messages.format("Executed column schema query: [{0}],", new Object[] { table }));

    long startTime = System.currentTimeMillis();
    int logLevel = 1;

    try {
      synchronized (SchemaCacheManager.getLockObject(table)) {
        ColumnInfo2[] newColumns;
        DatabaseSession driver;
        ColumnInfo2[] columns = null;
        ColumnInfo2[] originalColumns = null;
        this.metadataCache.purgeExpired();

        // The cache key is built by buildMetadataKey, which fills a null catalog or schema from
        // the current connection, so null and explicit current names share one entry.
        if (getBooleanProperty("cachemetadatatablecolumns", Config.source.getBoolean(ConfigKey.CacheMetadataTableColumns, true))) {
          columns = this.metadataCache.getCachedColumns(buildMetadataKey(catalog, schema, table));
        }

        if (columns == null) {
          logMessage(Messages.format("Executing column schema query: [{0}].", new Object[] { table }), 2);
          driver = getDriver();
          // With cachemetadata true, the driver is wrapped in a CachingSession for this single
          // call only. The wrapper is not stored.
          if (getBooleanProperty("cachemetadata", false)) {
            driver = new CachingSession(this, driver);
          }
          columns = driver.getColumns(catalog, schema, table);
          List<ColumnInfo2[]> groups = new ArrayList<>();
          if (Config.source.isEnabled(ConfigKey.AllowListExtraColumns)) {
            // Split the returned columns by table name, renumbering each group from zero.
            Hashtable<Object, Object> tableNames = new Hashtable<>();
            // Ordinals restart for each table. For columns A(t1), B(t2), C(t1), t1 gets A=0 and
            // C=1 (C takes the group's current size) and t2 gets B=0.
            int ordinal = 0;
            for (ColumnInfo2 column : columns) {
              String tableName = column.getTableName();
              // A column without a table name is counted as part of the requested table, so
              // drivers that leave the name blank still produce one group.
              if (StringUtil.isEmpty(tableName)) {
                tableName = table;
              }
              // Grouping is case-insensitive. "Issues" and "ISSUES" land in one group, and the
              // Hashtable enumeration below yields the groups in no fixed order.
              String tableKey = tableName.toLowerCase();
              List<ColumnInfo2> group = null;
              if (tableNames.containsKey(tableKey)) {
                group = (List<ColumnInfo2>)tableNames.get(tableKey);
                ordinal = group.size();
              } else {
                group = new ArrayList<>();
                tableNames.put(tableKey, group);
                ordinal = 0;
              }
              group.add(new ColumnInfo2(ordinal++, column));
            }

            Enumeration<Object> tableEnumeration = tableNames.keys();
            while (tableEnumeration.hasMoreElements()) {
              String tableKey = (String)tableEnumeration.nextElement();
              List<ColumnInfo2> group = (List<ColumnInfo2>)tableNames.get(tableKey);
              groups.add(group.toArray(new ColumnInfo2[group.size()]));
            }
          } else {
            groups.add(columns);
          }

          for (ColumnInfo2[] group : groups) {
            newColumns = group;
            // Column objects are rebuilt rather than changed in place. Only the alias, owner,
            // table and column names are upper-cased, and every other attribute is copied across.
            if (isUpperCaseIdentifiers()) {
              ArrayList<ColumnInfo2> upperColumns = new ArrayList<>();
              for (ColumnInfo2 ci : newColumns) {
                ColumnInfo2 newCol = new ColumnInfo2(ci.getCatalog(), ci.getSchema(), toUpperIfNeeded(ci.getTableAlias()), toUpperIfNeeded(ci.getOwner()), toUpperIfNeeded(ci.getTableName()), toUpperIfNeeded(ci.getColumnName()), ci.getDataType(), ci.getTypeName(), ci.getColumnSize(), ci.getBufferLength(), ci.getDecimalDigits(), ci.getRadix(), ci.getNullable(), ci.isPseudoColumn(), ci.getRemarks(), ci.getDefaultValue(), ci.isReferenced(), ci.getOrdinal(), ci.isSearchable(), ci.getReference(), ci.getExtra());
                upperColumns.add(newCol);
              }
              newColumns = upperColumns.toArray(new ColumnInfo2[upperColumns.size()]);
            }

            String tableName = null;
            String internalName = null;
            // Each group takes its name, and any InternalTableName attribute, from its first
            // column. An empty group keeps both names null and falls back to the requested table.
            if (newColumns.length > 0) {
              tableName = newColumns[0].getTableName();
              internalName = newColumns[0].getAttribute("InternalTableName");
            }
            if (StringUtil.isEmpty(tableName)) {
              tableName = table;
            }
            // The first group that matches becomes the result, and later groups are only cached.
            // An InternalTableName match is tested first. In that case the group's own reported
            // table name becomes its cache key, not the requested one.
            if (originalColumns == null && table != null) {
              if (StringUtil.equalsIgnoreCase(internalName, table)) {
                tableName = newColumns[0].getTableName();
                originalColumns = newColumns;
              }
              else if (StringUtil.equalsIgnoreCase(tableName, table)) {
                originalColumns = newColumns;
              }
            }
            // An existing cache entry is never replaced. A group already cached by an earlier
            // request keeps its earlier columns, even though the driver returned it again here.
            if (getBooleanProperty("cachemetadatatablecolumns", Config.source.getBoolean(ConfigKey.CacheMetadataTableColumns, true)) && this.metadataCache
              .getCachedColumns(buildMetadataKey(catalog, schema, tableName)) == null)
            {
              this.metadataCache.cacheColumns(buildMetadataKey(catalog, schema, tableName), newColumns);
            }
          }
        } else {
          // Cache hits are logged at level 4 instead of 2, and the summary line below inherits
          // that level. Routine hits are therefore quieter than real queries.
          originalColumns = columns;
          logLevel = 4;
          logMessage(Messages.format("Executing column schema query: [{0}].", new Object[] { table }), logLevel);
        }

        // This check also covers cache hits, so a cached empty array raises the same exception as
        // a failed lookup.
        if (originalColumns == null || originalColumns.length <= 0) {
          throw MetadataException.create("ConnectionException", "Unable to retrieve columns for table [{0}].", new Object[] { table });
        }

        long endTime = System.currentTimeMillis();
        // The count comes from the driver's whole result. With extra columns listed it can include
        // other tables' columns as well, not just the returned table's.
        sb.append(" ").append(Messages.format("Success: {0} results ({1} ms).", new Object[] {
                Integer.valueOf(columns.length),
                Long.valueOf(endTime - startTime)
              }));

        logMessage(sb.toString(), logLevel);

        return originalColumns;
      }
    } catch (Exception e) {
      sb.append(" ").append(Messages.format("Error: {0}", new Object[] { StringUtil.describe(e) }));

      logMessage(sb.toString(), 1);
      // The failure is logged with its elapsed context at level 1 and then rethrown unchanged, so
      // callers see the original exception type.
      throw e;
    }
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema) throws Exception {
    return queryProcedures(catalog, schema, null);
  }

  @Override
  public ParameterInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(Messages.format("Executed procedure parameters schema query: [{0}].", new Object[] { procedure }));
    ParameterInfo[] parameters = null;

    long startTime = System.currentTimeMillis();
    try {
      synchronized (metadataLock) {
        if (getBooleanProperty("cachemetadataprocedureparameters", Config.source.getBoolean(ConfigKey.CacheMetadataProcedureParameters, true))) {
          this.metadataCache.purgeExpired();
          parameters = this.metadataCache.getCachedParameters(buildMetadataKey(catalog, schema, procedure));
        }

        if (parameters == null) {
          DatabaseSession driver = getDriver();
          if (getBooleanProperty("cachemetadata", false)) {
            driver = new CachingSession(this, driver);
          }
          List<ParameterInfo> upperParameters = new ArrayList<>();
          parameters = driver.getProcedureColumns(catalog, schema, procedure);
          // Besides the procedure and parameter names, the column type and type name strings are
          // upper-cased too. Numeric attributes and the ordinal are copied unchanged.
          if (isUpperCaseIdentifiers()) {
            for (ParameterInfo pi : parameters) {
              ParameterInfo newParam = new ParameterInfo(pi.getCatalog(), pi.getSchema(), toUpperIfNeeded(pi
                    .getProcedureName()), toUpperIfNeeded(pi
                    .getParameterName()), toUpperIfNeeded(pi
                    .getColumnType()), toUpperIfNeeded(pi
                    .getTypeName()), pi
                  .getDataType(), pi
                  .getPrecision(), pi
                  .getLength(), pi
                  .getScale(), pi
                  .getRadix(), pi
                  .getNullable(), pi
                  .getRemarks(), pi
                  .getDefaultValue(), pi.getOrdinal());
              upperParameters.add(newParam);
            }

            parameters = upperParameters.toArray(new ParameterInfo[upperParameters.size()]);
          }

          if (getBooleanProperty("cachemetadataprocedureparameters", Config.source.getBoolean(ConfigKey.CacheMetadataProcedureParameters, true)) && this.metadataCache
            .getCachedParameters(buildMetadataKey(catalog, schema, procedure)) == null)
          {
            this.metadataCache.cacheParameters(buildMetadataKey(catalog, schema, procedure), parameters);
          }
        }

        long endTime = System.currentTimeMillis();
        sb.append(" ").append(Messages.format("Success: {0} results ({1} ms).", new Object[] {
                Integer.valueOf(parameters.length),
                Long.valueOf(endTime - startTime)
              }));

        logMessage(sb.toString(), 1);

        return parameters;
      }
    } catch (Exception e) {
      sb.append(" ").append(Messages.format("Error: {0}", new Object[] { StringUtil.describe(e) }));

      logMessage(sb.toString(), 1);
      throw e;
    }
  }

  /**
   * The table name may be a '%' pattern (see searchTables). Hidden tables are excluded unless the
   * four-argument overload asks for them.
   */
  public TableList getTable(String catalog, String schema, String table) throws QueryException {
    return searchTables(catalog, schema, table, TableType.ST_TABLE, false, true);
  }

  public TableList getTable(String catalog, String schema, String table, boolean includeHidden) throws QueryException {
    return searchTables(catalog, schema, table, TableType.ST_TABLE, includeHidden, true);
  }

  public TableList getView(String catalog, String schema, String view) throws QueryException {
    return searchTables(catalog, schema, view, TableType.ST_VIEW, false, true);
  }

  public TableList getView(String catalog, String schema, String view, boolean includeHidden) throws QueryException {
    return searchTables(catalog, schema, view, TableType.ST_VIEW, includeHidden, true);
  }

  public ProcedureList getProcedure(String catalog, String schema, String procedure) throws QueryException {
    return fetchProcedures(catalog, schema, procedure, true);
  }

  /**
   * With a name, this fetches that procedure's parameters directly. A null or empty name
   * enumerates every procedure and concatenates the parameters of each one, in procedure-list
   * order, through one recursive call per procedure.
   */
  public ProcedureParams getProcedureParameters(String catalog, String schema, String table) throws QueryException {
    if (!StringUtil.isEmpty(table)) {
      try {
        return fetchProcedureParameters(catalog, schema, table, true);
      }
      catch (Exception e) {
        throw new QueryException("ConnectionException", CryptoException.messageOf(e));
      }
    }
    ProcedureList procedures = getProcedure(catalog, schema, null);
    ProcedureParams parameters = new ProcedureParams();
    for (int i = 0; i < procedures.size(); i++) {
      parameters.addAll(getProcedureParameters(procedures.getCatalogAt(i),
            procedures.getSchemaAt(i),
            procedures.getNameAt(i)));
    }
    return parameters;
  }

  public TableMetadata getColumnsWithReferences(String catalog, String schema, String table) throws QueryException {
    return getColumnsForTable(catalog, schema, table, true);
  }

  /**
   * A null table is treated as "". The name is normalized before use. With a name, this fetches
   * that table's columns with pseudo-columns included or dropped according to pseudoColumns. With
   * no name, it recurses over every table and then every view and concatenates their columns.
   */
  public TableMetadata getColumnsForTable(String catalog, String schema, String table, boolean pseudoColumns) throws QueryException {
    String tableName = (table != null) ? table : "";
    tableName = NameNormalizer.normalize(tableName);

    if (!StringUtil.isEmpty(tableName)) {
      try {
        return fetchColumns(catalog, schema, tableName, false, pseudoColumns);
      }
      catch (Exception e) {
        throw new QueryException("ConnectionException", CryptoException.messageOf(e));
      }
    }

    TableList tables = new TableList();
    tables.addAll(getTable(catalog, schema, null));
    tables.addAll(getView(catalog, schema, null));

    TableMetadata columns = new TableMetadata();
    for (int i = 0; i < tables.size(); i++) {
      columns.addAll(getColumnsForTable(tables.getCatalogAt(i),
            tables.getSchemaAt(i),
            tables.getNameAt(i),
            pseudoColumns));
    }
    return columns;
  }

  /**
   * Keeps the columns that are referenced or that carry a non-empty reference. A reference must
   * contain a dot separating table and column, so "Issues.Id" passes and a bare "Id" throws. The
   * check runs on every column, including ones that would not be kept.
   */
  public ColumnReferences getReferencedColumns(String catalog, String schema, String table) throws QueryException {
    TableMetadata columns = getColumnsWithReferences(catalog, schema, table);
    List<ColumnInfo2> referencedColumns = new ArrayList<>();
    for (int i = 0; i < columns.size(); i++) {
      ColumnInfo2 column = columns.getColumnAt(i);
      boolean isIndex = column.isReferenced();
      String ref = column.getReference();
      boolean isRef = !StringUtil.isEmpty(ref);

      if (isRef && ref.indexOf('.') == -1) {
        throw MetadataException.create("ConnectionException", "Reference [{0}] does not contain table name and column name.", new Object[] { ref });
      }
      if (isIndex || isRef) {
        referencedColumns.add(column);
      }
    }
    return new ColumnReferences(referencedColumns
        .toArray(new ColumnInfo2[referencedColumns.size()]));
  }

  private FunctionRegistry functionRegistry;

  public MetadataInfo getMetadata() {
    // Returns the held MetadataInfo when one is set. Otherwise a new one bound to this connection
    // is built, and because it is not stored, each such call returns a separate object.
    return (this.metadataInfo == null) ? new MetadataInfo(this) : this.metadataInfo;
  }

  /**
   * A null statement yields an empty map. Otherwise the map is filled by cacheReferences and keyed
   * by lower-cased table alias.
   */
  public Hashtable<String, TableMetadata> getReferenceColumns(StatementNode unifiedPs) throws Exception {
    if (unifiedPs != null) {
      Hashtable<String, TableMetadata> ht = new Hashtable<>();
      cacheReferences(unifiedPs, ht);
      return ht;
    }
    return new Hashtable<>();
  }

  private DateFormatOptions serverDateFormat;
  private DateFormatOptions clientDateFormat;
  private boolean keepAlive;
  private ResultSetBase logSink;
  private int logMode;
  private LogListener logListener;
  private EventSink eventSink;
  ValueMode emptyValueMode;
  ValueMode nullValueMode;

  public ResultFetcher getSessionState() {
    return this.sessionState;
  }

  public void clearSessionState() {
    this.sessionState = null;
  }

  @Override
  public List<String> getPropertyNames() {
    List<String> names = new ArrayList<>();
    Enumeration<String> enumeration = this.properties.keys();
    while (enumeration.hasMoreElements()) {
      String key = enumeration.nextElement();
      names.add(key);
    }
    return names;
  }

  @Override
  public void setProperty(String name, String value) {
    // Once connected, only internal properties (prefixed with "_") can be changed.
    if (!isConnected() || name == null || name.startsWith("_")) {
      // A null name also passes the gate, so putProperty still runs for it even while connected.
      putProperty(name, value);
    }
  }

  @Override
  public String getProperty(String name) {
    // A value stored as a non-String object, for example through putProperty with an object, reads
    // back here as null.
    Object value = lookupProperty(name);
    return (value instanceof String) ? (String)value : null;
  }

  /**
   * Stored properties win. Two virtual names are answered only when not stored. "_userconnection"
   * gives the connection id. "_defaultlocation" gives Location, or when that is empty, the parent
   * folder of the metadata cache location. If resolving that folder fails, the empty or null
   * Location value is returned as it was.
   */
  public Object lookupProperty(String name) {
    String key = StringUtil.normalizeKey(name);
    if (this.properties.containsKey(key))
      return this.properties.get(key);
    if (StringUtil.isSameKey("_userconnection", name))
      return this.userConnectionId;
    if (StringUtil.isSameKey("_defaultlocation", name)) {
      String location = getProperty("Location");
      if (location == null || location.length() <= 0)
        try {
          location = (new File(getMetadataLocation())).getParent();
        } catch (Exception ignored) {}
      return location;
    }
    return null;
  }

  /**
   * Parse failures fall back to the default, so a value such as "maybe" silently acts like an
   * unset property.
   */
  public boolean getBooleanProperty(String name, boolean defaultValue) {
    try {
      return StringUtil.parseBoolean(getProperty(name), defaultValue);
    }
    catch (QueryException e) {
      return defaultValue;
    }
  }

  /**
   * Like getBooleanProperty, an unparsable value returns defaultValue instead of throwing.
   */
  public int getIntProperty(String name, int defaultValue) {
    try {
      return StringUtil.parseInt(getProperty(name), defaultValue);
    }
    catch (QueryException e) {
      return defaultValue;
    }
  }

  public void setKeepAlive(boolean keepAlive) {
    this.keepAlive = keepAlive;
  }

  public boolean isKeepAlive() {
    return this.keepAlive;
  }

  public EventHandler getEventHandler() {
    return this.eventHandler;
  }

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  public void setLogListener(LogListener logListener) {
    this.logListener = logListener;
  }

  public void setEventSink(EventSink eventSink) {
    this.eventSink = eventSink;
  }

  @Override
  public void logMessage(String message, int sqlVerbosity) {
    try {
      if (this.logHandle != null)
      {
        LogFile.get(this.logHandle).log(sqlVerbosity, "[Connection: {0}]\t{1}", new String[] { this.userConnectionId, message });
      }

      if (this.logListener == null) {
        return;
      }
      if (sqlVerbosity == -1 || sqlVerbosity <= getVerbosity()) {
        this.logListener.write(message);
      }
    }
    catch (Exception ignored) {}
  }

  /**
   * The transaction methods below share one shape: they take the current driver and forward the
   * call, and any driver error is rewrapped as a ConnectionException.
   */
  public boolean isReadOnly() throws QueryException {
    DatabaseSession driver = getDriver();
    try {
      return driver.isReadOnly();
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  public void setAutoCommit(boolean autoCommit) throws QueryException {
    DatabaseSession driver = getDriver();
    try {
      driver.setAutoCommit(autoCommit);
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  public void beginTransaction() throws QueryException {
    DatabaseSession driver = getDriver();
    try {
      driver.beginTransaction();
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  public void commitTransaction() throws QueryException {
    DatabaseSession driver = getDriver();
    try {
      driver.commit();
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  public void rollbackTransaction() throws QueryException {
    DatabaseSession driver = getDriver();
    try {
      driver.rollback();
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  public void setIsolationLevel(int level) throws QueryException {
    DatabaseSession driver = getDriver();
    try {
      driver.setIsolationLevel(level);
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
  }

  /**
   * Passthrough is on when the QueryPassthrough property is true or when the ParseSql config value
   * is false.
   */
  public boolean isQueryPassthrough() {
    boolean passthrough = getBooleanProperty("QueryPassthrough", false);
    if (!passthrough) {
      passthrough = !Config.source.getBoolean(ConfigKey.ParseSql, true);
    }
    return passthrough;
  }

  public ConnectionStringBuilder getConnectionStringBuilder() {
    return this.connectionStringBuilder;
  }

  /**
   * Created on first use and reused until resetState clears it. Every driver-backed method goes
   * through here.
   */
  public DatabaseSession getDriver() {
    if (this.driver == null) {
      this.driver = createDriver();
    }
    return this.driver;
  }

  @Override
  public DatabaseSession createDriver() {
    DriverType driverType;
    if (getBooleanProperty("supportenhancedsql", false)) {
      driverType = DriverType.EnhancedQuery;
    } else {
      driverType = DriverType.Default;
    }
    DatabaseSession session = Config.newDriver(driverType);
    session.setConnectionInfo(this);
    return session;
  }

  /**
   * This wrapper uses the one-argument CachingSession constructor, unlike the per-call wrapping in
   * the metadata queries, which also passes this connection.
   */
  public DatabaseSession wrapWithCache(DatabaseSession driver) {
    if (getBooleanProperty("cachemetadata", false)) {
      return new CachingSession(driver);
    }
    return driver;
  }

  public String getUserConnectionId() {
    return this.userConnectionId;
  }

  @Override
  public FunctionSource getFunctionRegistry() {
    return this.functionRegistry;
  }

  /**
   * Built once from a clone of DEFAULT and then cached until resetState. Properties changed after
   * the first call do not affect it. The custom DateTimeStringFormat applies only when it is
   * non-empty, and the client mode has no preferred parse formats.
   */
  public DateFormatOptions getClientDateFormat() {
    if (this.clientDateFormat == null) {
      this.clientDateFormat = DateFormatOptions.DEFAULT.clone();
      // Both GMT flags come from the same convertdatetimetogmt property. The server format instead
      // takes its convert flag from configuration.
      this.clientDateFormat.setConvertToGmt(getBooleanProperty("convertdatetimetogmt", false));

      this.clientDateFormat.setLocalToGmt(getBooleanProperty("convertdatetimetogmt", false));

      this.clientDateFormat.setLocale(this.connectionStringBuilder.getCurrentLocale());
      String customFormat = getProperty("DateTimeStringFormat");
      if (!StringUtil.isEmpty(customFormat)) {
        this.clientDateFormat.setFormat(customFormat);
      }
      this.clientDateFormat.setPreferredFormats(new String[0]);
      this.clientDateFormat.setMode(DateFormatOptions.Mode.Client);
    }
    return this.clientDateFormat;
  }

  /**
   * Cached like the client format. The locale comes from the culture rather than the current
   * locale, preferred formats come from configuration, and the two replace flags turn invalid
   * dates and invalid types into nulls when set.
   */
  public DateFormatOptions getServerDateFormat() {
    if (this.serverDateFormat == null) {
      this.serverDateFormat = DateFormatOptions.DEFAULT.clone();
      this.serverDateFormat.setLocale(this.connectionStringBuilder.getCultureLocale());
      this.serverDateFormat.setLocalToGmt(getBooleanProperty("convertdatetimetogmt", false));

      // The ReportsGMTTime config value, default true, controls conversion here regardless of the
      // connection property.
      this.serverDateFormat.setConvertToGmt(Config.source.getBoolean(ConfigKey.ReportsGMTTime, true));
      this.serverDateFormat.setPreferredFormats(Config.source.getStringArray(ConfigKey.PreferredDateFormats, new String[0]));
      this.serverDateFormat.setReplaceInvalidDates(getBooleanProperty("replaceinvaliddateswithnull", false));

      this.serverDateFormat.setReplaceInvalidTypes(getBooleanProperty("ReplaceInvalidTypesWithNull", false));

      this.serverDateFormat.setMode(DateFormatOptions.Mode.Server);
    }
    return this.serverDateFormat;
  }

  @Override
  public void registerFunction(FunctionDefinition definition) {
    this.functionRegistry.add(definition);
  }

  @Override
  public FunctionDefinition getFunction(String functionName) throws Exception {
    return this.functionRegistry.lookup(functionName);
  }

  /**
   * A configured evaluator is preferred over a new DefaultQueryEvaluator. bind runs on every call,
   * so a shared configured evaluator is rebound to whichever connection asked last.
   */
  public QueryEvaluator getQueryEvaluator() {
    QueryEvaluator evaluator = (QueryEvaluator)Config.source.getObject(ConfigKey.QueryEvaluation);

    if (evaluator == null) {
      evaluator = new DefaultQueryEvaluator();
    }

    evaluator.bind(this);
    return evaluator;
  }

  /**
   * A custom quote is used only when both open and close strings are configured. With "[" and "]"
   * the pattern becomes "[%s]" and the catalog prefix is "@". If either string is missing,
   * IdentifierQuote.DEFAULT is used.
   */
  IdentifierQuote getIdentifierQuote() {
    boolean useNewStyle;
    IdentifierQuote identifierQuote;
    boolean splitIdentifier = true;
    boolean outputStringLiteralEscaping = true;
    String catalogPrefix = "@";

    IdentifierQuote defaultQuote = IdentifierQuote.DEFAULT;
    String openQuote = Config.source.getString(ConfigKey.IdentifierOpenQuote, null);
    String closeQuote = Config.source.getString(ConfigKey.IdentifierCloseQuote, null);

    if (openQuote == null || closeQuote == null) {
      useNewStyle = false;
    } else {
      useNewStyle = true;
    }
    if (!useNewStyle) {
      identifierQuote = defaultQuote;
    } else {
      identifierQuote = new IdentifierQuote(openQuote + "%s" + closeQuote, catalogPrefix, splitIdentifier, false, outputStringLiteralEscaping, false, false);
    }

    return identifierQuote;
  }

  /**
   * Any parse failure, including a missing Timeout property if TimeoutParser rejects null, yields
   * 15.
   */
  int getTimeout() {
    try {
      return TimeoutParser.parse(getProperty("Timeout"));
    }
    catch (Exception e) {
      return 15;
    }
  }

  /**
   * Tries the following in order: empty, absolute or URL input returned as is; lookupPath; a path
   * under the current working directory, returned when checkRelative is set and it exists, or when
   * it is a directory; and finally the folder holding this class's code source. Any exception
   * makes the result null.
   */
  public String resolveFile(String file, boolean checkRelative) {
    try {
      if (StringUtil.isEmpty(file))
        return file;
      if (StringUtil.isAbsolutePath(file))
        return file;
      if (StringUtil.isUrl(file)) {
        return file;
      }
      String result = lookupPath(file);
      if (result != null) {
        return result;
      }
      String defaultLocation = (new File(".")).getCanonicalPath();
      String expandedName = StringUtil.joinPath(defaultLocation, file);

      if (checkRelative && StringUtil.pathExists(expandedName)) {
        return expandedName;
      }
      if (StringUtil.isDirectory(expandedName)) {
        return expandedName;
      }
      // Fall back to the folder that contains the driver's code source.
      String path = "";
      try {
        // The code-source path is URL-decoded as UTF-8 so that escaped characters such as %20
        // become real characters before the path is split.
        path = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");

        // A leading slash or backslash is dropped only when the path without it is not considered
        // absolute by StringUtil.isAbsolutePath.
        if ((path.startsWith("\\") || path.startsWith("/")) && !StringUtil.isAbsolutePath(path)) {
          path = path.substring(1);
        }
        // Cutting at the last '/' keeps the containing folder, so "/opt/lib/driver.jar" becomes
        // "/opt/lib". A path with no '/' throws here and falls back to "".
        path = path.substring(0, path.lastIndexOf('/'));
      }
      catch (Exception e) {
        path = "";
      }
      return StringUtil.joinPath(path, file);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * An absolute Location is returned untouched. Anything else goes through expandPath, and an
   * unset Location ends up as "".
   */
  String getLocation() {
    String location = getProperty("Location");
    if (StringUtil.isAbsolutePath(location)) {
      return location;
    }
    String path = expandPath(location);
    return (path == null) ? "" : path;
  }

  /**
   * In single-schema mode, a schema other than "JIRA" (compared case-insensitively) becomes a
   * subfolder, so Location "/data" with schema "Sprint" gives the joined path of "/data" and
   * "Sprint".
   */
  String getCatalogPath() {
    if (Config.source.isEnabled(ConfigKey.SupportsMultipleSchemas))
    {
      return getLocation();
    }
    String schema = getSchema();
    if (schema != null && !schema.equalsIgnoreCase("JIRA")) {
      return StringUtil.joinPath(getLocation(), schema);
    }

    return getLocation();
  }

  /**
   * Returns "" when AllowMultipleSchemas is disabled, which makes getSchema fall through to the
   * schema property. Otherwise it returns "schema", or "profile" when schema is empty.
   */
  String getSchemaFilter() {
    if (!Config.source.isEnabled(ConfigKey.AllowMultipleSchemas))
    {
      return "";
    }
    String schema = getProperty("schema");
    if (schema == null || schema.length() <= 0)
    {
      schema = getProperty("profile");
    }
    return schema;
  }

  String getLogFilePath() {
    String path = expandPath(getProperty("Logfile"));
    return (path == null) ? "" : path;
  }

  /**
   * Unset, empty or unparsable Verbosity values all give 1.
   */
  int getVerbosity() {
    int verbosity = 1;
    try {
      String verbosityString = getProperty("Verbosity");
      if (verbosityString == null || verbosityString.equals("")) {
        verbosity = 1;
      } else {
        verbosity = StringUtil.parseInt(getProperty("Verbosity"), 1);
      }
    }
    catch (QueryException e) {
      verbosity = 1;
    }
    return verbosity;
  }

  boolean isUpperCaseIdentifiers() {
    return getBooleanProperty("UpperCaseIdentifiers", false);
  }

  int getDefaultColumnSize() throws QueryException {
    String columnSizeString = getProperty("defaultcolumnsize");

    // A missing or empty property uses "2000", which is parsed by TypeMapper.parseSize like any
    // user value.
    if (columnSizeString == null || columnSizeString.length() <= 0) {
      columnSizeString = "2000";
    }
    return TypeMapper.parseSize(columnSizeString);
  }

  /**
   * The three nested property strings are loaded in a fixed order: other, applicationsettings,
   * profilesettings. A key that appears in more than one of them keeps the value from the later
   * string.
   */
  void loadExtraProperties() throws Exception {
    if (this.properties.containsKey("other")) {
      loadPropertyString((String)this.properties.get("other"));
    }
    if (this.properties.containsKey("applicationsettings")) {
      loadPropertyString((String)this.properties.get("applicationsettings"));
    }
    if (this.properties.containsKey("profilesettings")) {
      loadPropertyString((String)this.properties.get("profilesettings"));
    }
  }

  /**
   * Each parsed pair goes through putProperty, so key normalization, catalog and schema aliasing,
   * and the uid and pwd copies apply to nested settings as well.
   */
  void loadPropertyString(String s) throws Exception {
    Hashtable<?, ?> ht = TypeMapper.parseProperties(s);
    Enumeration<?> enumeration = ht.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String)enumeration.nextElement();
      String value = (String)ht.get(key);
      putProperty(key, value);
    }
  }

  String getInstanceId() {
    return this.instanceId;
  }

  public String serializeProperties(boolean cacheKeysOnly) {
    return serializeProperties(cacheKeysOnly, false);
  }

  /**
   * Keys are sorted so that the same properties always serialize to the same string. Non-String
   * values and connectionobject are skipped. cacheKeysOnly also drops underscore keys and
   * non-cache keys. forPrint masks cacheconnection and encodes all other values. Each value is
   * wrapped in quotes with inner quotes doubled, so user a"b becomes user="a""b", and the pairs
   * are joined with ';'.
   */
  public String serializeProperties(boolean cacheKeysOnly, boolean forPrint) {
    Vector<String> connStringKeys;
    StringBuilder connString = new StringBuilder();

    Enumeration<String> keys = this.properties.keys();
    connStringKeys = new Vector<>();
    while (keys.hasMoreElements()) {
      connStringKeys.add(keys.nextElement());
    }

    Collections.sort(connStringKeys);

    for (int i = 0; i < connStringKeys.size(); i++) {
      String key = connStringKeys.elementAt(i);
      Object value = this.properties.get(key);
      String strValue = null;
      if (value instanceof String) {
        strValue = (String)value;
      } else {
        continue;
      }
      if (key.equals(CONNECTION_OBJECT_KEY) || (cacheKeysOnly &&
        key.startsWith("_")) || (
        cacheKeysOnly && !isCacheKey(key))) {
        continue;
      }

      if (forPrint) {
        if (key.toLowerCase().equals("cacheconnection")) {
          strValue = StringUtil.maskValue(strValue, false);
        } else {
          strValue = StringUtil.encodeValue(key, strValue);
        }
      }
      strValue = strValue.replaceAll("\"", "\"\"");
      strValue = "\"" + strValue + "\"";
      if (connString.length() > 0)
        connString.append(";");
      connString.append(StringUtil.format("{0}={1}", new String[] { key, strValue }));
    }

    return connString.toString();
  }

  public String getMetadataLocation() throws Exception {
    return this.metadataCache.getCacheLocation();
  }

  /**
   * A named table is looked up in the single-table cache first, and a miss, or an unnamed request,
   * queries every table or view. The name match is case-insensitive, hidden entries are dropped
   * unless includeHidden is set, and the list is sorted unless SortTables is disabled.
   */
  TableList findTables(String catalog, String schema, String table, TableType tableType, boolean includeHidden, boolean escapePrefix) throws QueryException {
    TableInfo[] tables = null;

    if (!StringUtil.isEmpty(table)) {
      TableInfo table2 = this.metadataCache.getCachedTable(buildMetadataKey(catalog, schema, table), tableType);
      if (table2 != null) {
        tables = new TableInfo[] { table2 };
      }
    }
    if (tables == null) {
      try {
        if (tableType == TableType.ST_VIEW) {
          tables = queryViews(catalog, schema, table);
        } else {
          tables = queryTables(catalog, schema, table);
        }
      }
      catch (Exception e) {
        throw new QueryException("ConnectionException", CryptoException.messageOf(e));
      }
    }

    // Filtering is skipped only when hidden entries are wanted and no name was given. In that case
    // the full result passes through unchanged.
    if (!includeHidden || table != null) {
      List<TableInfo> ti = new ArrayList<>();
      for (TableInfo t : tables) {
        if (includeHidden || !t.isHidden())
          if (table == null || table
            .equalsIgnoreCase(t.getName())) {
            ti.add(t);
          }
      }
      tables = ti.toArray(new TableInfo[ti.size()]);
    }

    TableList nodes = new TableList(tables);
    if (Config.source.getBoolean(ConfigKey.SortTables, true)) {
      nodes.sort();
    }
    return nodes;
  }

  /**
   * Pseudo-columns can be marked in two ways, an IsPseudoColumn attribute or the isPseudoColumn
   * flag, and either marking excludes the column when pseudo-columns are not wanted. When
   * includePseudoColumns is true the loop keeps every column, so the result matches getColumns.
   */
  TableMetadata fetchColumns(String catalog, String schema, String table, boolean unfiltered, boolean includePseudoColumns) throws QueryException {
    ColumnInfo2[] columns;
    try {
      columns = getColumns(catalog, schema, table);
      if (!unfiltered || !includePseudoColumns) {
        List<ColumnInfo2> cis = new ArrayList<>();
        for (ColumnInfo2 ci : columns) {
          if (includePseudoColumns || !StringUtil.parseBoolean(ci.getAttribute("IsPseudoColumn"), false))
          {
            if (includePseudoColumns || !ci.isPseudoColumn()) {
              cis.add(ci);
            }
          }
        }
        columns = cis.toArray(new ColumnInfo2[cis.size()]);
      }
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
    return new TableMetadata(columns);
  }

  /**
   * Procedures are filtered by a case-insensitive exact name when one is given, and sorted unless
   * SortProcedures is disabled. Errors from the query are rewrapped as ConnectionException.
   */
  ProcedureList fetchProcedures(String catalog, String schema, String procedure, boolean escapePrefix) throws QueryException {
    StringBuffer sb = new StringBuffer();
    if (escapePrefix) {
      logMessage(sb.toString(), 3);
    }

    ProcedureInfo[] procedures = null;
    try {
      procedures = queryProcedures(catalog, schema, procedure);
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }

    if (procedures != null && procedure != null) {
      List<ProcedureInfo> pi = new ArrayList<>();
      for (ProcedureInfo p : procedures) {
        if (procedure == null || procedure.equalsIgnoreCase(p
            .getName())) {
          pi.add(p);
        }
      }
      procedures = pi.toArray(new ProcedureInfo[pi.size()]);
    }

    ProcedureList nodes = new ProcedureList(procedures);
    if (Config.source.getBoolean(ConfigKey.SortProcedures, true)) {
      nodes.sort();
    }
    return nodes;
  }

  /**
   * Delegates to getProcedureColumns, which handles caching and logging, and rewraps any failure
   * as a ConnectionException.
   */
  ProcedureParams fetchProcedureParameters(String catalog, String schema, String procedure, boolean escapePrefix) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(Messages.format("Executed procedure parameters schema query: [{0}].", new Object[] { procedure }));

    ParameterInfo[] parameters = null;
    try {
      parameters = getProcedureColumns(catalog, schema, procedure);
    }
    catch (Exception e) {
      throw new QueryException("ConnectionException", CryptoException.messageOf(e));
    }
    return new ProcedureParams(parameters);
  }

  /**
   * Fetched from configuration on first use and kept until resetState clears it.
   */
  protected SettingsRegistry getSettingsRegistry() {
    if (this.settingsRegistry == null) {
      this.settingsRegistry = Config.source.getSettingsRegistry();
    }
    return this.settingsRegistry;
  }

  /**
   * The finally block unregisters the instance even when closing the held result or clearing the
   * cache throws. Because the property table is replaced, a later open starts with no connection
   * settings, and the date formats, driver and settings registry are rebuilt on demand.
   */
  void resetState() throws Exception {
    try {
      ResultFetcher rs = getSessionState();
      if (rs != null) {
        rs.close();
      }
      this.metadataCache.clear();
      this.properties = new Hashtable<>();
      this.connected = false;
      this.driver = null;
      this.clientDateFormat = null;
      this.serverDateFormat = null;
      this.settingsRegistry = null;
    } finally {
      ConnectionRegistry.instance().unregister(this.instanceId);
    }
  }

  void setSessionState(ResultFetcher sessionState) {
    this.sessionState = sessionState;
  }

  public abstract SqlDialect getDialect();

  /**
   * An empty Location passes. A non-empty one must exist after canonicalization, or opening fails
   * with a message that names the location.
   */
  void validateLocation() throws QueryException {
    String location = getLocation();
    if (!StringUtil.isEmpty(location) && !StringUtil.pathExists(StringUtil.canonicalPath(location))) {
      throw MetadataException.create("ConnectionException", "The file or the folder provided in the connection string does not exist. Location: {0}", new Object[] { location });
    }
  }

  /**
   * The order of these steps matters. Nested properties are merged first so that they can feed the
   * ConfigKey push. Locales are set before any date format is built. Settings are loaded before
   * the cache is enabled, because each putProperty disables it. Logging starts before the connect
   * so that the connect is logged. Default names are filled after the connect because they may
   * query the driver. connected becomes true last.
   */
  private void openInternal() throws Exception {
    loadExtraProperties();
    // Any ConfigKey whose enum name matches a property, after lookupProperty's key normalization,
    // overrides the value in Config.source. Later code, including this class's own config reads,
    // then sees the connection's setting.
    for (ConfigKey configKey : ConfigKey.values()) {
      Object value = lookupProperty(configKey.name());
      if (value != null) {
        Config.source.set(configKey, value);
      }
    }
    this.connectionStringBuilder.setCurrentLocale(getCurrentLocale());
    this.connectionStringBuilder.setCultureLocale(getCultureLocale());
    validateLocation();
    this.settingsRegistry = getSettingsRegistry();
    loadRuntimeSettings();
    loadSysSettings();
    this.metadataCache.loadSettings();
    this.metadataCache.setEnabled(true);
    applyValueModes();
    startLogging();

    executeConnect();
    loadDefaultNames();

    this.metadataCache.initialize();

    // Read straight from the table under its normalized key. A non-integer such as "ten" aborts
    // the open with a MaxConnections message, after the driver has already connected.
    String maxConnections = (String)this.properties.get("maxconnections");
    if (maxConnections != null && maxConnections.length() > 0) {
      try {
        ConnectionRegistry.setMaxConnections(Integer.parseInt(maxConnections));
      }
      catch (Exception e) {
        throw MetadataException.create("ConnectionException", "The MaxConnections property requires an integer value.", new Object[0]);
      }
    }
    applyCustomFunctions();

    // Registration happens only after every earlier step has succeeded, and resetState undoes it
    // on close.
    ConnectionRegistry.instance().register(this.instanceId, this);
    this.connected = true;
  }

  /**
   * The key is normalized and then stripped of all whitespace, so a key with inner spaces is
   * stored without them. A null value stores nothing and removes nothing. A key that matches the
   * configured catalog or schema property name is also stored as "catalog" or "schema". The uid
   * and pwd copies compare the raw key case-sensitively, so "UID" is not copied.
   */
  public void putProperty(String key, Object value) {
    String normalizedKey = StringUtil.normalizeKey(key);
    normalizedKey = StringUtil.replaceAll(normalizedKey, "\\s+", "");
    if (this.properties == null) {
      this.properties = new Hashtable<>();
    }
    if (value != null) {
      String catalogProperty = Config.source.getString(ConfigKey.CatalogProperty);
      String schemaProperty = Config.source.getString(ConfigKey.SchemaProperty);
      if (!StringUtil.isEmpty(catalogProperty) && StringUtil.equalsIgnoreCase(normalizedKey, catalogProperty)) {
        this.properties.put("catalog", value);
      } else if (!StringUtil.isEmpty(schemaProperty) && StringUtil.equalsIgnoreCase(normalizedKey, schemaProperty)) {
        this.properties.put("schema", value);
      }
      this.properties.put(normalizedKey, value);
      if (key.equals("uid")) {
        this.properties.put("user", value);
      }
      if (key.equals("pwd")) {
        this.properties.put("password", value);
      }
    }
    // This runs for every call, including calls with a null value, so any property change turns
    // metadata caching off until openInternal turns it on again.
    this.metadataCache.setEnabled(false);
  }

  /**
   * Only an exact name reaches findTables, where it can use the single-table cache. Pattern modes
   * fetch every table and filter afterwards. "%Issue" gives mode 3 with "Issue", "Issue%" gives
   * mode 2, "%ss%" gives mode 4 with "ss", and a bare "%" or null gives mode 0, which applies no
   * filter.
   */
  private TableList searchTables(String catalog, String schema, String table, TableType tableType, boolean includeHidden, boolean escapePrefix) throws QueryException {
    // A leading and/or trailing '%' selects a prefix, suffix or contains match; otherwise the name must match exactly.
    String exactName = null;
    int matchMode;
    if (table == null) {
      matchMode = 0;
    } else if (table.equals("%")) {
      matchMode = 0;
    } else if (table.startsWith("%") && table.endsWith("%")) {
      matchMode = 4;
      table = table.substring(1, table.length() - 1);
    } else if (table.endsWith("%")) {
      matchMode = 2;
      table = table.substring(0, table.length() - 1);
    } else if (table.startsWith("%")) {
      matchMode = 3;
      table = table.substring(1);
    } else {
      matchMode = 1;
      exactName = StringUtil.unescapePattern(table);
    }
    if (table != null) {
      // Unescaping runs after the '%' markers are stripped, so an escaped percent sign inside the
      // name is not mistaken for a wildcard.
      table = StringUtil.unescapePattern(table);
    }
    TableList nodes = findTables(catalog, schema, exactName, tableType, includeHidden, escapePrefix);
    if (matchMode != 0) {
      nodes.filter(matchMode, table);
    }
    return nodes;
  }

  /**
   * In single-catalog mode with no catalog set, the first catalog from getCatalogs ("CData") is
   * stored. In single-schema mode with no schema set, the first schema from getSchemas is stored,
   * which is the synthetic one. Both values go through putProperty.
   */
  private void loadDefaultNames() throws QueryException {
    if (getProperty("catalog") == null && !Config.source.getBoolean(ConfigKey.SupportsMultipleCatalogs, false)) {
      String[] catalogs = getCatalogs();
      if (catalogs != null && catalogs.length > 0) {
        putProperty("catalog", catalogs[0]);
      }
    }

    if (getProperty("schema") == null && !Config.source.getBoolean(ConfigKey.SupportsMultipleSchemas, false)) {
      SchemaInfo[] schemas = getSchemas(getCatalog());
      if (schemas != null && schemas.length > 0)
        putProperty("schema", schemas[0].getSchema());
    }
  }

  private void startLogging() {
    try {
      String logFile = resolveLogFile();
      int verbosity = getVerbosity();
      if (StringUtil.isEmpty(logFile) && this.eventSink != null)
        logFile = "sinkevent://" + getInstanceId();
      if (logFile == null || logFile.length() <= 0)
        return;
      if (this.eventSink != null) {
        putProperty("logfile", logFile);

        int sv = StringUtil.parseInt(getProperty("Verbosity"), 3);
        if (sv < 3)
          sv = 3;
        putProperty("verbosity", StringUtil.valueOf(sv));
        verbosity = sv;
      }
      LogFile file = LogFile.open(logFile, verbosity, getMaxLogFileSize());
      if (this.eventSink != null)
        file.setEventSink(this.eventSink);
      this.logHandle = file.getId();
    }
    catch (Exception ignored) {}
  }

  /**
   * A configured log file path is joined onto the working location, and an empty path stays empty.
   */
  private String resolveLogFile() throws Exception {
    String logFile = getLogFilePath();
    if (logFile != null && logFile.length() > 0)
      logFile = StringUtil.joinPath(getWorkingLocation(), logFile);
    return logFile;
  }

  private String getWorkingLocation() throws Exception {
    String location = getLocation();
    return (location != null) ? location : (new File(".")).getCanonicalPath();
  }

  private Locale getCurrentLocale() throws QueryException {
    return DateFormatOptions.currentLocale("Current");
  }

  /**
   * The culture property wins, and the CultureName config value is used only when the property is
   * empty.
   */
  private Locale getCultureLocale() throws QueryException {
    String culture = getProperty("culture");
    if (StringUtil.isEmpty(culture)) {
      culture = Config.source.getString(ConfigKey.CultureName);
    }
    return DateFormatOptions.cultureLocale(culture);
  }

  private String getMaxLogFileSize() {
    return getProperty("maxlogfilesize");
  }

  /**
   * The file must exist. Surrounding whitespace is trimmed, and each line becomes one property, so
   * "a=1\r\nb=2\n" becomes "a=1;b=2". A file containing only whitespace becomes "" and adds
   * nothing.
   */
  private void loadRuntimeSettings() throws Exception {
    String filePath = (String)this.properties.get("runtimesettings");
    if (filePath == null || filePath.length() <= 0)
      return;
    File file = new File(filePath);
    if (!file.exists()) {
      throw MetadataException.create("ConnectionException", "Loading runtime settings failed. The file specified does not exist. File: {0}.", new Object[] { filePath });
    }
    String runtimeSettings = StringUtil.readFile(filePath);

    int start;

    for (start = 0; start < runtimeSettings.length(); start++) {
      if (!Character.isWhitespace(runtimeSettings.charAt(start))) {
        break;
      }
    }
    int end = runtimeSettings.length() - 1;
    // The backward scan stops at start, so a string of all whitespace leaves start at the length
    // and the substring below is empty instead of throwing.
    for (end = runtimeSettings.length() - 1; end > start; end--) {
      if (!Character.isWhitespace(runtimeSettings.charAt(end))) {
        break;
      }
    }
    // Each line of the file holds one property.
    runtimeSettings = runtimeSettings.substring(start, end + 1);
    runtimeSettings = runtimeSettings.replaceAll("\r\n", "\n");
    runtimeSettings = runtimeSettings.replaceAll("\n", ";");
    Hashtable<?, ?> ht = TypeMapper.parseProperties(runtimeSettings);
    Enumeration<?> enumeration = ht.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String)enumeration.nextElement();
      String value = (String)ht.get(key);
      putProperty(key, value);
    }
  }

  /**
   * Runs only when the settings registry is ready. Each row's info:name is lower-cased and
   * stripped of whitespace. Its default fills the key only when no value is present, and a missing
   * default is stored as "". Writing to the table directly leaves the cache's enabled flag alone.
   */
  private void loadSysSettings() throws Exception {
    if (!this.settingsRegistry.isReady())
      return;
    List<ColumnDefinition> columns = getRsdRows();
    for (ColumnDefinition column : columns) {
      String name = column.get("info:name");
      if (name != null) {
        name = StringUtil.replaceAll(name.toLowerCase(), "\\s+", "");
        if (!this.properties.containsKey(name)) {
          String value = column.get("info:default");
          this.properties.put(name, (value == null) ? "" : value);
        }
      }
    }
  }

  /**
   * A QueryException while loading sys_connect.rsd produces an empty list rather than a failure.
   * Rows typed SUMMARY (case-insensitive) are left out.
   */
  List<ColumnDefinition> getRsdRows() throws Exception {
    List<ColumnDefinition> temp = new ArrayList<>();

    try {
      RsdLoader loader = new RsdLoader(null);
      loader.setSession(this);
      temp = loader.load("sys_connect.rsd", true);
    }
    catch (QueryException qe) {
      temp = null;
    }

    List<ColumnDefinition> columns = new ArrayList<>();
    if (temp != null) {
      for (ColumnDefinition column : temp) {
        if (!StringUtil.equalsIgnoreCase("SUMMARY", column.get("info:type"))) {
          columns.add(column);
        }
      }
    }

    return columns;
  }

  /**
   * A failure is logged at level 0 and rethrown with an empty code. open then wraps it once more
   * as a ConnectionException. Success is logged at level 4 with the elapsed milliseconds.
   */
  private void executeConnect() throws QueryException {
    StringBuffer sb = new StringBuffer();
    sb.append("Executed connect: ");
    long startTime = System.currentTimeMillis();
    try {
      getDriver().connect();
    }
    catch (Exception e) {
      sb.append(" Error: " + StringUtil.describe(e));
      logMessage(sb.toString(), 0);

      throw new QueryException("", CryptoException.messageOf(e));
    }
    long endTime = System.currentTimeMillis();

    sb.append("Success: (" + (endTime - startTime) + " ms)");
    logMessage(sb.toString(), 4);
  }

  /**
   * Errors are logged at level 0 and then swallowed by returning early, so close goes on to reset
   * the state even when the driver fails to disconnect.
   */
  private void executeDisconnect() throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append("Executed sys_disconnect: ");
    long startTime = System.currentTimeMillis();
    try {
      getDriver().disconnect();
    }
    catch (Exception e) {
      sb.append(" Error: " + StringUtil.describe(e));
      logMessage(sb.toString(), 0);
      return;
    }
    long endTime = System.currentTimeMillis();

    sb.append("Success: (" + (endTime - startTime) + " ms)");
    logMessage(sb.toString(), 4);
  }

  /**
   * Null and empty strings are returned unchanged, so the caller can pass optional names without
   * checking them first.
   */
  private String toUpperIfNeeded(String input) {
    if (isUpperCaseIdentifiers() && !StringUtil.isEmpty(input))
    {
      return input.toUpperCase();
    }
    return input;
  }

  private void applyCustomFunctions() throws QueryException {
    // Custom functions are allowed only when allowcustomfunctions parses as true, and an unset or
    // unparsable value disables them.
    this.functionRegistry.setCustomAllowed(getBooleanProperty("allowcustomfunctions", false));
  }

  /**
   * Each mode is parsed only when its key is present, so otherwise the constructor defaults stay:
   * DEFAULT for empty values and NONE for null values.
   */
  private void applyValueModes() throws Exception {
    if (this.properties.containsKey("emptyvaluemode")) {
      this.emptyValueMode = ValueMode.parseEmpty((String)this.properties.get("emptyvaluemode"));
    }
    if (this.properties.containsKey("nullvaluemode")) {
      this.nullValueMode = ValueMode.parseNull((String)this.properties.get("nullvaluemode"));
    }
  }

  /**
   * With a CacheKeyProperties list configured, the check is a substring search of the lower-cased
   * key in that list, so "user" also matches a list that contains "username". Without a list,
   * every key except schemacacheduration and other counts as a cache key.
   */
  private boolean isCacheKey(String key) {
    boolean isCacheKey = false;

    String cacheKeyProperties = Config.source.getString(ConfigKey.CacheKeyProperties);
    if (!StringUtil.isEmpty(cacheKeyProperties)) {
      if (cacheKeyProperties.indexOf(key.toLowerCase()) != -1) {
        isCacheKey = true;
      }
    } else if (!key.toLowerCase().equals("schemacacheduration") &&
      !key.toLowerCase().equals("other")) {
      isCacheKey = true;
    }

    return isCacheKey;
  }

  /**
   * Concatenates the columns of every aliased table. Two columns with the same name and alias
   * throw, so an unqualified * over tables that share a column name fails.
   */
  private TableMetadata mergeColumns(Hashtable<String, TableMetadata> referenceColumns) throws QueryException {
    TableMetadata columns = new TableMetadata();
    Enumeration<String> enumeration = referenceColumns.keys();
    while (enumeration.hasMoreElements()) {
      TableMetadata cts = referenceColumns.get(enumeration.nextElement().toString());
      for (int i = 0; i < cts.size(); i++) {
        ColumnInfo2 ci = cts.getColumnAt(i);

        if (columns.hasColumn(ci.getColumnName(), ci.getColumnAlias())) {
          throw new CryptoException("Duplicate column name '" + ci
              .getColumnName() + "'");
        }
        columns.add(ci);
      }
    }
    return columns;
  }

  /**
   * For each projected column: a bare * takes the columns of the table named after the statement,
   * or merges all tables when no such alias exists; alias.* takes that alias's columns; an
   * unqualified column is looked up in the FROM table; a qualified one is resolved through the
   * alias first. A * assignment replaces what has been gathered so far rather than appending to
   * it.
   */
  private TableMetadata resolveColumns(StatementNode unifiedPS, Hashtable<String, TableMetadata> referenceColumns) throws Exception {
    TableMetadata columnTables = new TableMetadata();
    for (ColumnRef expColumn : unifiedPS.getColumns()) {
      if (expColumn instanceof AllColumns) {
        TableRef table = expColumn.getTable();
        if (table == null) {
          String schemaName = unifiedPS.getName();
          if (!referenceColumns.containsKey(schemaName.toLowerCase())) {
            columnTables = mergeColumns(referenceColumns);
          }
          else if (referenceColumns.containsKey(schemaName.toLowerCase())) {
            columnTables = new TableMetadata(referenceColumns.get(schemaName.toLowerCase()).getColumns());
          }
        } else if (referenceColumns.containsKey(table.getName().toLowerCase())) {
          columnTables = new TableMetadata(referenceColumns.get(table.getName().toLowerCase()).getColumns());
        }
      }
      else {
        TableRef table = expColumn.getTable();
        if (table == null) {
          TableRef unifiedTableSink = unifiedPS.getFrom();
          if (unifiedTableSink != null && referenceColumns
            .containsKey(unifiedTableSink.getName().toLowerCase())) {
            TableMetadata cts = referenceColumns.get(unifiedTableSink
                .getName().toLowerCase());

            if (cts.hasColumn(expColumn.getName(), expColumn.getAlias())) {
              columnTables.addAll(cts.findColumns(expColumn.getName(), expColumn.getAlias()));
            }
          }
        }
        else {
          String tableName = unifiedPS.resolveAlias(table.getName());
          if (referenceColumns.containsKey(tableName.toLowerCase())) {
            TableMetadata cts = referenceColumns.get(tableName.toLowerCase());

            if (cts.hasColumn(unifiedPS.resolveColumn(tableName, expColumn.getName()).getName(), expColumn
                .getAlias())) {
              columnTables.addAll(cts.findColumns(unifiedPS.resolveColumn(tableName, expColumn.getName()).getName(), expColumn
                    .getAlias()));
            }
          }
        }
      }
    }
    return columnTables;
  }

  /**
   * Subqueries in the FROM items are resolved first and stored under their aliases, so outer
   * references can find them. multiple is set when more than one table is joined or any select
   * item exists, and it makes cacheReference copy the column lists. Select-item sources, joined
   * tables and the FROM clause are then registered in that order.
   */
  private void cacheReferences(StatementNode unifiedSql, Hashtable<String, TableMetadata> referenceColumns) throws Exception {
    if (unifiedSql.getFromItems() != null) {
      for (TableRef unifiedFromItem : unifiedSql.getFromItems()) {
        if (unifiedFromItem.getSubquery() != null) {
          TableRef unifiedFromItemAlias = unifiedFromItem;
          cacheReferences(unifiedFromItem.getSubquery(), referenceColumns);
          TableMetadata columnTables = resolveColumns(unifiedFromItem
              .getSubquery(), referenceColumns);
          referenceColumns.put(unifiedFromItemAlias.getAlias().toLowerCase(), columnTables);
        }
      }
    }

    boolean multiple = false;
    ColumnList<SelectItem> unifiedSelectItems = null;
    ColumnList<TableRef> unifiedOrderItems = null;
    if (unifiedSql instanceof SelectBase) {
      unifiedSelectItems = ((SelectBase)unifiedSql).getSelectItems();
      if (unifiedSql instanceof SelectQuery) {
        unifiedOrderItems = ((SelectQuery)unifiedSql).getJoinedTables();
      }
    }

    if ((unifiedOrderItems != null && unifiedOrderItems.size() > 1) || (unifiedSelectItems != null && unifiedSelectItems
      .size() > 0)) {
      multiple = true;
    }

    if (unifiedSelectItems != null) {
      for (SelectItem unifiedSelectItem : unifiedSelectItems) {
        if (unifiedSelectItem.getFrom() != null) {
          TableRef unifiedFromClause = unifiedSelectItem.getFrom();
          cacheReference(unifiedFromClause, referenceColumns, multiple);
        }
      }
    }

    if (unifiedOrderItems != null) {
      for (TableRef unifiedOrderItem : unifiedOrderItems) {
        cacheReference(unifiedOrderItem, referenceColumns, multiple);
      }
    }

    TableRef unifiedFromClause = unifiedSql.getFrom();
    if (unifiedFromClause != null) {
      cacheReference(unifiedFromClause, referenceColumns, multiple);
    }
  }

  /**
   * Subqueries are resolved recursively under their alias, and chained next and parent references
   * are followed. A plain named table is loaded once per lower-cased alias, with pseudo-columns
   * exposed according to the PseudoColumns property. With multiple set, each list is copied so
   * that it can be renumbered without touching the shared metadata objects.
   */
  private void cacheReference(TableRef reference, Hashtable<String, TableMetadata> referenceColumns, boolean multiple) throws Exception {
    TableMetadata columnTables = new TableMetadata();

    if (reference.getSubquery() != null) {
      cacheReferences(reference.getSubquery(), referenceColumns);
      columnTables = resolveColumns(reference
          .getSubquery(), referenceColumns);
      referenceColumns.put(reference.getAlias().toLowerCase(), columnTables);
    }
    if (reference.getNext() != null) {
      TableRef fromClause = reference.getNext().getFrom();
      if (fromClause != null) {
        cacheReference(fromClause, referenceColumns, multiple);
      }
    }
    if (reference.getParentRef() != null) {
      TableRef fromClause = reference.getParentRef();
      if (fromClause != null) {
        cacheReference(fromClause, referenceColumns, multiple);
      }
    }
    if (reference.getFunction() == null && !StringUtil.isEmpty(reference.getName())) {
      String alias = reference.getAlias().toLowerCase();
      if (!referenceColumns.containsKey(alias)) {
        String exposePseudoColumns = getProperty("PseudoColumns");
        columnTables = getColumnsForTable(reference
            .getCatalog(), reference
            .getSchema(), reference
            .getName(), true)
          .withPseudoColumns(reference
            .getName(), false, exposePseudoColumns);

        if (multiple) {
          columnTables = copyColumns(columnTables);
        }
        referenceColumns.put(alias, columnTables);
      }
    }
  }

  /**
   * Cached tables of type ST_TABLE are narrowed by catalog and schema, and an empty match returns
   * null, which forces a driver query. Driver results are upper-cased if needed and cached one by
   * one. Names in the Tables property are then added, so a comma list such as "Issues,Sprints"
   * appears even when the driver did not report those tables.
   */
  private TableInfo[] queryTables(String catalog, String schema, String tableName) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(Messages.format("Executed table schema query: Table: [{0}],", new Object[] { tableName }));
    TableInfo[] tables = null;

    long startTime = System.currentTimeMillis();

    try {
      synchronized (metadataLock) {
        logMessage(Messages.format("Executing table schema query: [{0}].", new Object[] { tableName }), 2);
        DatabaseSession driver = getDriver();
        if (getBooleanProperty("cachemetadata", false)) {
          driver = new CachingSession(this, driver);
        }
        List<TableInfo> upperTables = new ArrayList<>();
        if (getBooleanProperty("cachemetadatatable", Config.source.getBoolean(ConfigKey.CacheMetadataTables, true))) {
          this.metadataCache.purgeExpired();
          tables = this.metadataCache.getCachedTables(TableType.ST_TABLE);
        }
        if (tables != null) {
          tables = filterTables(tables, catalog, schema);
        }
        if (tables == null) {
          tables = driver.getTables(catalog, schema);
          if (isUpperCaseIdentifiers()) {
            for (TableInfo ti : tables) {
              TableInfo newtable = new TableInfo(toUpperIfNeeded(ti.getCatalog()), toUpperIfNeeded(ti.getSchema()), toUpperIfNeeded(ti.getName()), ti
                  .getType(), ti
                  .getRemarks(), ti
                  .getOwner(), ti
                  .isHidden(), ti
                  .getComment());

              upperTables.add(newtable);
            }

            tables = upperTables.toArray(new TableInfo[tables.length]);
          }
          if (getBooleanProperty("cachemetadatatable", Config.source.getBoolean(ConfigKey.CacheMetadataTables, true))) {
            for (TableInfo t : tables) {
              this.metadataCache.cacheTable(buildMetadataKey(catalog, schema, t
                    .getName()), t, TableType.ST_TABLE);
            }
          }
        }

        // Tables listed in the "Tables" property are added when the driver did not report them.
        String userDefinedConnectionTables = getProperty("Tables");
        if (!StringUtil.isEmpty(userDefinedConnectionTables)) {
          TableList nodes = new TableList(tables);

          for (String table : StringUtil.split(userDefinedConnectionTables, true, ',', true, true)) {
            String currentCatalog = toUpperIfNeeded(getCatalog());
            String currentSchema = toUpperIfNeeded(getSchema());
            table = toUpperIfNeeded(table);
            // A missing name is appended. A name already present in a different catalog or schema
            // (compared case-insensitively) gets a second entry for the current catalog and
            // schema.
            if (!nodes.contains(table)) {
              nodes.add(new TableInfo(currentCatalog, currentSchema, table, "TABLE", null, null, false, null)); continue;
            }
            TableInfo node = nodes.get(table);
            if (!StringUtil.equalsIgnoreCase(node.getCatalog(), currentCatalog) ||
              !StringUtil.equalsIgnoreCase(node.getSchema(), currentSchema)) {
              nodes.add(new TableInfo(currentCatalog, currentSchema, table, "TABLE", null, null, false, null));
            }
          }
          tables = nodes.toList().toArray(new TableInfo[tables.length]);
        }
        long endTime = System.currentTimeMillis();

        sb.append(" ").append(Messages.format("Success: {0} results ({1} ms).", new Object[] {
                Integer.valueOf(tables.length),
                Long.valueOf(endTime - startTime)
              }));

        logMessage(sb.toString(), 1);

        return tables;
      }
    } catch (Exception e) {
      sb.append(" ").append(Messages.format("Error: {0}", new Object[] { StringUtil.describe(e) }));

      logMessage(sb.toString(), 1);
      throw e;
    }
  }

  /**
   * Follows the queryTables flow for ST_VIEW entries, without the Tables property merge and
   * without the level 2 "executing" message.
   */
  private TableInfo[] queryViews(String catalog, String schema, String tableName) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(Messages.format("Executed table schema query: Table: [{0}],", new Object[] { tableName }));
    TableInfo[] tables = null;

    long startTime = System.currentTimeMillis();

    try {
      synchronized (metadataLock) {
        DatabaseSession driver = getDriver();
        if (getBooleanProperty("cachemetadata", false)) {
          driver = new CachingSession(this, driver);
        }
        List<TableInfo> upperTables = new ArrayList<>();
        if (getBooleanProperty("cachemetadatatable", Config.source.getBoolean(ConfigKey.CacheMetadataTables, true))) {
          this.metadataCache.purgeExpired();
          tables = this.metadataCache.getCachedTables(TableType.ST_VIEW);
        }
        if (tables != null) {
          tables = filterTables(tables, catalog, schema);
        }

        if (tables == null) {
          tables = driver.getViews(catalog, schema);
          if (isUpperCaseIdentifiers()) {
            for (TableInfo ti : tables) {
              TableInfo newtable = new TableInfo(toUpperIfNeeded(ti.getCatalog()), toUpperIfNeeded(ti.getSchema()), toUpperIfNeeded(ti.getName()), ti
                  .getType(), ti
                  .getRemarks(), ti
                  .getOwner(), ti
                  .isHidden(), ti
                  .getComment());

              upperTables.add(newtable);
            }

            tables = upperTables.toArray(new TableInfo[upperTables.size()]);
          }
          if (getBooleanProperty("cachemetadatatable", Config.source.getBoolean(ConfigKey.CacheMetadataTables, true))) {
            for (TableInfo t : tables) {
              this.metadataCache.cacheTable(buildMetadataKey(catalog, schema, t
                    .getName()), t, TableType.ST_VIEW);
            }
          }
        }

        long endTime = System.currentTimeMillis();

        sb.append(" ").append(Messages.format("Success: {0} results ({1} ms).", new Object[] {
                Integer.valueOf(tables.length),
                Long.valueOf(endTime - startTime)
              }));

        logMessage(sb.toString(), 1);

        return tables;
      }
    } catch (Exception e) {
      sb.append(" ").append(Messages.format("Error: {0}", new Object[] { StringUtil.describe(e) }));

      logMessage(sb.toString(), 1);
      throw e;
    }
  }

  /**
   * The procedure cache lookup takes no catalog or schema, so any cached set is returned as is for
   * every request. The CachingSession wrapper is applied only on a cache miss, just before the
   * driver call.
   */
  private ProcedureInfo[] queryProcedures(String catalog, String schema, String tableName) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(Messages.format("Executed table schema query: Table: [{0}],", new Object[] { tableName }));
    ProcedureInfo[] procedures = null;

    long startTime = System.currentTimeMillis();

    try {
      synchronized (metadataLock) {
        DatabaseSession driver = getDriver();
        if (getBooleanProperty("cachemetadataprocedures", Config.source.getBoolean(ConfigKey.CacheMetadataProcedures, true))) {
          this.metadataCache.purgeExpired();
          procedures = this.metadataCache.lookupProcedures();
        }

        if (procedures == null) {
          if (getBooleanProperty("cachemetadata", false)) {
            driver = new CachingSession(this, driver);
          }

          List<ProcedureInfo> upperProcedures = new ArrayList<>();
          procedures = driver.getProcedures(catalog, schema);
          if (isUpperCaseIdentifiers()) {
            for (ProcedureInfo pi : procedures) {
              ProcedureInfo newProc = new ProcedureInfo(toUpperIfNeeded(pi.getCatalog()), toUpperIfNeeded(pi
                    .getSchema()), toUpperIfNeeded(pi
                    .getName()), pi
                  .getType(), pi
                  .getRemarks(), pi
                  .getOwner());

              upperProcedures.add(newProc);
            }
            procedures = upperProcedures.toArray(new ProcedureInfo[upperProcedures.size()]);
          }

          if (getBooleanProperty("cachemetadataprocedures", Config.source.getBoolean(ConfigKey.CacheMetadataProcedures, true))) {
            for (ProcedureInfo t : procedures) {
              this.metadataCache.cacheProcedure(buildMetadataKey(catalog, schema, t
                    .getName()), t);
            }
          }
        }

        long endTime = System.currentTimeMillis();

        sb.append(" ").append(Messages.format("Success: {0} results ({1} ms).", new Object[] {
                Integer.valueOf(procedures.length),
                Long.valueOf(endTime - startTime)
              }));

        logMessage(sb.toString(), 1);

        return procedures;
      }
    } catch (Exception e) {
      sb.append(" ").append(Messages.format("Error: {0}", new Object[] { StringUtil.describe(e) }));

      logMessage(sb.toString(), 1);
      throw e;
    }
  }

  /**
   * Null catalog or schema values are filled from the current connection. Empty strings are kept
   * as they are, so "" and null produce different keys.
   */
  private TableRef buildMetadataKey(String catalog, String schema, String table) {
    String catalogToUse = catalog;
    if (catalog == null) {
      catalogToUse = getCatalog();
    }
    String schemaToUse = schema;
    if (schemaToUse == null) {
      schemaToUse = getSchema();
    }
    return new TableRef(catalogToUse, schemaToUse, table);
  }

  /**
   * Filtering applies only in multi-catalog or multi-schema mode with a non-null argument. Tables
   * with a null catalog or schema always pass. If nothing matches, the result is null instead of
   * an empty array, so the callers query the driver.
   */
  private TableInfo[] filterTables(TableInfo[] tables, String catalog, String schema) {
    boolean filterCatalog;
    boolean filterSchema;
    boolean multipleCatalogs = Config.source.isEnabled(ConfigKey.SupportsMultipleCatalogs);

    boolean multipleSchemas = Config.source.isEnabled(ConfigKey.SupportsMultipleSchemas);

    if (multipleCatalogs && catalog != null) {
      filterCatalog = true;
    } else {
      filterCatalog = false;
    }
    if (multipleSchemas && schema != null) {
      filterSchema = true;
    } else {
      filterSchema = false;
    }
    if (!filterCatalog && !filterSchema)
      return tables;
    List<TableInfo> filtered = new ArrayList<>();
    for (TableInfo tableInfo : tables) {
      String tableCatalog = tableInfo.getCatalog();
      if (filterCatalog && tableCatalog != null &&
        !StringUtil.equalsIgnoreCase(tableCatalog, catalog)) {
        continue;
      }

      if (filterSchema) {
        String tableSchema = tableInfo.getSchema();
        if (tableSchema != null &&
          !StringUtil.equalsIgnoreCase(tableSchema, schema)) {
          continue;
        }
      }
      filtered.add(tableInfo);
    }

    if (filtered.size() == 0) return null;

    return filtered.toArray(new TableInfo[filtered.size()]);
  }

  /**
   * Each copy gets a fresh ordinal from its position, has most boolean flags reset and its
   * reference dropped, and keeps the names, types and sizes. A null input gives an empty
   * TableMetadata.
   */
  private static TableMetadata copyColumns(TableMetadata columns) throws QueryException {
    List<ColumnInfo2> output = new ArrayList<>();
    if (columns != null)
      for (int i = 0; i < columns.size(); i++) {
        ColumnInfo2 col = columns.getColumnAt(i);
        ColumnInfo2 newCol = new ColumnInfo2(i, col
            .getSchema(), col
            .getTableAlias(), col
            .getOwner(), col
            .getTableName(), col
            .getTableType(), col
            .getColumnName(), col
            .getColumnAlias(), col
            .getDataType(), col
            .getTypeName(), col
            .getColumnSize(), col
            .getBufferLength(), col
            .getDecimalDigits(), false, false, false, true, false, false, false, col
            .isSearchable(), null, col
            .getExtra());

        output.add(newCol);
      }
    return new TableMetadata(output.toArray(new ColumnInfo2[output.size()]));
  }

  /**
   * String concatenation turns the counter into text, so the ids read "1", "2" and so on. The
   * increment happens inside the lock so that two instances never share an id.
   */
  static String nextUniqueId() {
    String connectionId = "";
    synchronized (metadataLock) {
      connectionId = connectionId + connectionCounter++;
    }
    return connectionId;
  }

  /**
   * Null or empty input is returned unchanged. After normalization, only a path starting with '~'
   * goes through lookupPath, and the normalized path is used when that lookup gives null.
   */
  static String expandPath(String path) {
    if (path != null && path.length() > 0) {
      String normalized = PathUtils.normalize(path);
      if (normalized.charAt(0) != '~')
        return normalized;
      String expanded = lookupPath(normalized);
      return (expanded != null) ? expanded : normalized;
    }
    return path;
  }

  private static String lookupPath(String path) {
    return null;
  }

  SchemaCacheManager getCacheManager() {
    return this.metadataCache;
  }

  DriverInfo getDriverInfo() {
    return new DriverInfo("JIRA JDBC Driver");
  }

  /** The last result held, when it is of the table named; else null. */
  ResultFetcher lookup(String table) {
    ResultFetcher held = getSessionState();
    // The query name is compared case-insensitively. A null table or no held result gives null.
    return (held != null && table != null && table.equalsIgnoreCase(held.getQueryName())) ? held : null;
  }
}
