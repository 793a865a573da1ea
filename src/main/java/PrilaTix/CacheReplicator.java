/*
 * Replicates one source table into a cache table by running CACHE statements through the session,
 * either in one pass or in time windows. The constructor resolves the table names, the time-check
 * column, the deleted-row settings, the batch interval in minutes and the select list. replicate()
 * prepares the schema, then picks a start timestamp from the sync status table, the cache maximum,
 * ReplicateStartDate or the source minimum. It then loops over windows, calling insertRows, or
 * replicateColumns for batch dialects. Each window's outcome goes to the sync status table through
 * logProgress; replicateColumns overwrites the shared columnList before every insertRows call.
 */
package PrilaTix;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CacheReplicator {

	protected PreparedQuery command;
	protected AbstractJiraConnection session;
	protected CacheConnection connection;
	/**
	 * Time-check column used in every WHERE, MAX and GETDELETED clause; "*" when no configured
	 * candidate exists, which turns off incremental windows.
	 */
	protected String columnName;
	protected String tableName;
	protected TableRef tableId;
	protected String cacheTableName;

	protected String minFunction;
	protected boolean replicateDeleted = false;
	/**
	 * Window length in minutes after unit conversion; 0 means nextBatchStart always returns null,
	 * so each run is a single open-ended insert.
	 */
	protected int intervalMinutes = 0;
	protected int unitMinutes = 0;
	/**
	 * Comma-separated select list read by insertRows, prepareSchema and checkPrimaryKeys; either
	 * "*" or quoted columns with optional aliases.
	 */
	protected StringBuilder columnList;
	protected QueryStatement query;
	protected CacheStatement replicationSpec;
	protected boolean schemaOnly = false;
	/**
	 * Lowercase table names for which countDeleted returns 0; filled only when deleted-row
	 * replication is on and the spec is not schema-only.
	 */
	ArrayList<String> skipDeletedTables = new ArrayList<String>();
	
	/**
	 * Source key column names, filled by replicate and compared against columnList by
	 * checkPrimaryKeys.
	 */
	ArrayList<String> primaryKeys = new ArrayList<String>();

	/**
	 * Set by replicate; createCommand applies it as the query id of NamedQuery statements, and it
	 * also keys the ReplicationLock.
	 */
	private String queryOverride = null;
	/**
	 * Characters stripped from aliases by buildColumnExpr when vowels are not kept.
	 */
	private static final String[] vowels = new String[] {"a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y"};

	// Days to look back when fetching deleted rows.
	static final int lookbackOffset = -28;
	
	/**
	 * All setup happens here, so the session's cache manager, settings and the CACHE statement
	 * must be ready before construction.
	 */
	CacheReplicator(AbstractJiraConnection session, PreparedQuery command, QueryStatement query) throws Exception {

		this.session = session;
		this.command = command;
		SchemaCacheManager meta = this.session.getCacheManager();
		this.query = query;
		this.connection = meta.createCacheConnection();
		connection.session = this.session;
		this.replicationSpec = this.query.getCacheStatement();

		// The source name comes from the nested select when one exists, otherwise from the CACHE
		// statement's own name.
		tableName = (this.replicationSpec.getSelect() == null) ? this.replicationSpec.getName() : this.replicationSpec.getSelect().getName();
		cacheTableName = truncateName(connection, replicationSpec.getName(), "");
		tableId = new TableRef(replicationSpec.getFrom().getSchema(), replicationSpec.getFrom().getTableName(), tableName, cacheTableName);

		columnName = pickTimeCheckColumn(this.session, tableName);
		// A forced full-replication setting has the same effect as an explicit SCHEMA ONLY for the
		// deleted-row logic.
		this.schemaOnly = replicationSpec.isSchemaOnly() || meta.getCacheSettings().isAlwaysFull();
		this.replicateDeleted = Config.source.getBoolean(ConfigKey.ReplicationSupportDeleted, false);
		if (replicateDeleted && !schemaOnly) {
			String skipRaw = Config.source.getString(ConfigKey.ReplicationSkipGetDeleted);
			if (!StringUtil.isEmpty(skipRaw)) {
				for (String s : StringUtil.split(skipRaw, ',')) {
					skipDeletedTables.add(s.toLowerCase());
				}
			}
		}
		this.minFunction = Config.source.getString(ConfigKey.ReplicationMinFunction, (String)null);

		// Set the interval to minutes always.
		String unitTxt = meta.getCacheSettings().getReplicateIntervalUnit().toLowerCase();
		// Prefixes are tested in turn, with "min" before "mon" so minutes and months differ; for
		// example a unit of "hours" with interval 2 gives unitMinutes 60 and intervalMinutes 120.
		// A unit matching no prefix leaves unitMinutes 0, which zeroes the interval.
		if (unitTxt.startsWith("min")) unitMinutes = 1;
		if (unitTxt.startsWith("h")) unitMinutes = 60;
		if (unitTxt.startsWith("d")) unitMinutes = 1440;
		if (unitTxt.startsWith("w")) unitMinutes = 7 * 1440;
		if (unitTxt.startsWith("mon")) unitMinutes = 30 * 1440;
		if (unitTxt.startsWith("y")) unitMinutes = 365 * 1440;
		intervalMinutes = meta.getCacheSettings().getReplicateInterval();
		intervalMinutes *= unitMinutes;

		this.columnList = buildSelectList(connection.getSettings().isColumnNameIncludeVowels(), connection.getSettings().getColumnNameMaxSize());
	}
	
	// Creates and executes a statement against the cache, with caching turned on or off as requested.
	private ResultSet2 createCommand(List<ParameterValue> params, final String sql, boolean caching) throws Exception {
		// Each cache command is built as a fresh statement on the same session with parameter
		// count 1.
		PreparedQuery sq = new StatementFactory().createQuery(session, 1, sql);
		if (!StringUtil.isEmpty(this.queryOverride) && sq instanceof NamedQuery) {
			NamedQuery nq = (NamedQuery)sq;
			nq.setQueryId(this.queryOverride);
		}
		// The flag is set on the session-wide cache manager, so it also holds for later statements
		// on that session until changed again.
		sq.getSession().getCacheManager().setEnabled(caching);
		if (sq instanceof ConfigurablePreparedQuery)
		{
			ConfigurablePreparedQuery cpq = (ConfigurablePreparedQuery)sq;
			cpq.setDefaultIdentifiers(false);
		}
		
		return sq.execute(params);
	}
	
	public boolean hasCacheTable() {
		return connection.tableExists(tableId);
	}

	/**
	 * Counts cache rows with COUNT on the time-check column, or COUNT(*) when that column is "*".
	 * It runs between begin and end, logs the SQL and elapsed time at level 1, and on failure logs
	 * at level 0 and rethrows.
	 */
	public int countRows() throws Exception {
		ResultSet responderResults = null;
		int rowCount = 0;
		StringBuffer sb = new StringBuffer();
		long start = System.currentTimeMillis();

		try {
			connection.begin();

			String sql2 = "SELECT COUNT(" + columnName + ") AS Count FROM " + connection.tableRef(tableId);
			QueryStatement xquery = QueryStatement.parse(sql2);
			String sql = connection.dialect().render(xquery);

			sb.append("Executed cache query: " + sql);
			
			responderResults = connection.query(sql, 0, null);
			while (responderResults.next()) {
				int count = responderResults.getInt("Count");
				// A NULL count leaves rowCount at 0.
				if (!responderResults.wasNull()) rowCount = count;
			}
		}
		catch (Exception e)
		{
			sb.append("Error: " + StringUtil.describe(e));
			session.logMessage(sb.toString(), 0);
			throw e;
		}
		
		finally {
			try { connection.end(); }
			catch (Exception e) { }

			if (null != responderResults) { try { responderResults.close();} catch (Exception e2) {}}
		}
		long finish = System.currentTimeMillis();

		sb.append(" Success: ").append("(").append(finish - start).append(" ms)");
		session.logMessage(sb.toString(), 1);

		return rowCount;
	}

	/**
	 * Prefers the LastModTime stored for this cache table in CDATA_SYNC_STATUS and falls back to
	 * MAX of the time-check column in the cache table. Query errors are logged but swallowed, so
	 * the caller may get null or the first value found.
	 */
	public DateFormatter getLastModified() throws Exception {
		if(columnName.equalsIgnoreCase("*"))
		{
			return null;
		}
		ResultSet responderResults = null;
		StringBuffer sb = new StringBuffer();
		DateFormatter dt = null;
		long start = System.currentTimeMillis();

		try {
			connection.begin();

			SqlDialect dialect = connection.dialect();
			
			String sql2 = "SELECT LastModTime AS Max FROM " + connection.tableRef(new TableRef(tableId.getSchema(), tableId.getTableName(), "CDATA_SYNC_STATUS")) + "WHERE TableName='" + cacheTableName + "'";
			QueryStatement xquery = QueryStatement.parse(sql2);
			String sql = dialect.render(xquery);

			sb.append(Messages.format("Executing cache query: [{0}]", sql));
			
			responderResults = connection.query(sql, 0, null);
			while (responderResults.next()) {
				Object objDate = responderResults.getObject("Max");
				if (!responderResults.wasNull()) dt = new DateFormatter(responderResults.getTimestamp("Max"));
			}
			
			// Falls back only when the status table gave no row or only NULLs.
			if (dt == null)
			{
				String sql3 = "SELECT MAX(" + SqlFormatter.column(connection, columnName) + ") AS Max FROM " + connection.tableRef(tableId) + "";
				QueryStatement xquery3 = QueryStatement.parse(sql3);
				String sql4 = dialect.render(xquery3);
				
				sb.append(" ").append(Messages.format("Executed cache query: [{0}]", sql4));
				
				responderResults.close();
				responderResults = connection.query(sql4, 0, null);
				while (responderResults.next()) {
					Object objDate = responderResults.getObject("Max");
					if (!responderResults.wasNull()) dt = DateFormatter.parse(StringUtil.toStr(objDate));
				}
			}
		}
		
		catch (Exception e) {
			if (sb.length() > 0) sb.append(" ");
			sb.append(Messages.format("Error: {0}", StringUtil.describe(e)));

			session.logMessage(sb.toString(), 0);
		}
		finally {
			try { connection.end(); }
			catch (Exception e) { }

			if (null != responderResults) { try { responderResults.close();} catch (Exception e2) {}}
		}
		long finish = System.currentTimeMillis();

		sb.append(" ").append(Messages.format("Success: ({0} ms).", finish - start));

		session.logMessage(sb.toString(), 1);

		// For example, a stored 10:00 is returned as 09:55, so rows changed near the boundary are
		// fetched again.
		if(dt != null)
		{
			// Step back five minutes so the next run overlaps the previous one.
			dt.addMinutes(-5);
		}
		
		return dt;
	}

	/**
	 * Runs the configured minimum function on the source with caching off. It returns a value only
	 * for a single-row result, and any error yields null.
	 */
	public DateFormatter getMinDate() throws Exception {
		if(columnName.equalsIgnoreCase("*"))
		{
			return null;
		}
		String sql = "SELECT " + minFunction + "(" + columnName + ") AS Min FROM " + connection.quoteTable(this.tableName);
		ResultSet2 rs = null;
		try {
			rs = createCommand(null, sql, false);
			if (rs.getRowCount() == 1 && rs.next()) return DateFormatter.parse(rs.getValue(0) + "");
		} catch (Exception e) {}
		finally
		{
			if (rs != null) { try { rs.close();} catch (Exception e2) {}}
		}

		return null;
	}

	public int countDeleted(DateFormatter since) throws Exception {
		// Returns 0 without querying when the table is on the skip list, no start date is known,
		// or the cache is empty.
		if (skipDeletedTables.size() > 0 && skipDeletedTables.contains(tableName.toLowerCase())) return 0;
		if (since == null) return 0;
		if (countRows() <= 0) return 0; // If the cache is empty, skip GETDELETED.

		// The copy keeps the caller's date unchanged while it is clamped. Example: a start 60 days
		// back becomes now minus 28 days, and a start 3 days back is kept.
		DateFormatter since2 = new DateFormatter(since.toDate());
		DateFormatter earliest = DateFormatter.now();
		earliest.addDays(lookbackOffset);
		if (since2.compareTo(earliest) < 0) since2 = earliest;

		String sql = "CACHE " + connection.tableRef(tableId) + " GETDELETED FROM [" + tableName + "] WHERE " + connection.dialect().quote(columnName) +  " >= '" + since2.toString() + "'";

		ResultSet2 rs = null;
		int rows = 0;
		try {
			rs = createCommand(null, sql, false);
			// The deleted-row count comes from the GETDELETED statement's update count.
			rows = rs.getUpdateCount();
		}
		catch (Exception e) {
			// Only the session property ReplicateIgnoreDeletedErrors set to true turns the failure
			// into a warning, and then 0 is returned.
			boolean allowErrors = StringUtil.toBoolean(session.getProperty("ReplicateIgnoreDeletedErrors"), false);
			
			if (!allowErrors)
			{
				throw e;
			}
			
			// Log the GETDELETED error as a warning instead.
			session.logMessage(Messages.format("Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored."), 1);
		}
		finally
		{
			if (rs != null) { try { rs.close();} catch (Exception e2) {}}
		}

		return rows;
	}

	/**
	 * Path for batch dialects. It first creates the cache table schema-only, then loads the
	 * non-key, non-pseudo columns in groups so that each statement, with the key columns added,
	 * stays within 126 columns. Only the update count of the last group is returned.
	 */
	public int replicateColumns(DateFormatter dateFrom, DateFormatter dateTo, boolean includeFromBoundry, boolean caching) throws Exception {
		String sql2 = "CACHE [" + cacheTableName + "] SCHEMA ONLY  SELECT * FROM [" + tableName + "]";
		createCommand(null, sql2, caching).close();
		
		int maxColumns = 126;
		
		int rows = 0;

		// 1) Get a list of the primary key columns and store them.
		String primary = "";
		// Local count that hides the primaryKeys field; it only sizes the column groups.
		int primaryKeys = 0;
		ColumnInfo2[] columnsC= session.getColumns(null, null, tableName);

		ArrayList<ColumnInfo2> listRaw = new ArrayList<ColumnInfo2>();
		for(int i=0;i<columnsC.length;i++)
		{
			if(columnsC[i].isKey())
			{
				if(primary.length()>0)
				{
					primary += ",";
				}
				primary += SqlFormatter.column(connection, columnsC[i].getColumnName());
				primaryKeys++;
			}

			listRaw.add(columnsC[i]);
		}
		// Without key columns the separate group inserts cannot be matched row by row, so wide
		// tables are refused.
		if(primaryKeys == 0 && columnsC.length>maxColumns)
		{
			throw new Exception("This table cannot be replicated");
		}

		// 2) Remove primary key and pseudo columns from the list.
		for(int i=0;i<listRaw.size();i++) 
		{
			// Keeps a column only when it is not a key and its ISPSEUDOCOLUMN attribute is empty
			// or not "true"; all others are removed.
			if(!listRaw.get(i).isKey() && (StringUtil.isEmpty(listRaw.get(i).getAttribute("ISPSEUDOCOLUMN")) 
					|| !listRaw.get(i).getAttribute("ISPSEUDOCOLUMN").toLowerCase().equals("true")))
			{
				continue;
			}
			listRaw.remove(i);
			// Steps back after removal so the element shifted into slot i is still checked.
			i--;
		}
				
		// 3) Split the remaining columns into groups so no statement exceeds the column limit.
		
		ArrayList<String> listSplit = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<listRaw.size();i++)
		{
			if(sb.length()>0)
			{
				sb.append(",");
			}
			sb.append(SqlFormatter.column(connection, listRaw.get(i).getColumnName()));

			// Groups close every (126 - key count) columns or at the last column; with 3 keys and
			// 250 columns the groups hold 123, 123 and 4 columns.
			if(((i + 1) % (maxColumns - primaryKeys)) == 0 || i==listRaw.size()-1)
			{
				listSplit.add(sb.toString());
				sb.setLength(0);
			}
		}

		// 4) Execute our cache statement once for each column grouping, we know primary key columns are always included in all.
		if(listRaw.size()==0)
		{
			// A table with only key columns still gets one run that selects just the keys.
			listSplit.add("");
		}
		
		for(String columns : listSplit)
		{
			// Replacing the shared field is what makes insertRows select this group.
			this.columnList = new StringBuilder();
			columnList.append(primary);
			if(columnList.length()>0 && columns.length()>0)
			{
				columnList.append(",");
			}

			columnList.append(columns);
			rows = insertRows(dateFrom, dateTo, includeFromBoundry, true);
		}
		
		return rows;
	}

	/**
	 * Builds "CACHE [TEMP] table SELECT list FROM [source]" with an optional time window and
	 * returns the statement's update count.
	 */
	public int insertRows(DateFormatter dateFrom, DateFormatter dateTo, boolean includeFromBoundry, boolean caching) throws Exception {
		int rows = -1;

		// 1)  Build the base cache command string.
		String commandText = "CACHE";
		if (connection.getSettings().isUseTempTable())
		{
			commandText += " TEMP";
		}
		
		commandText += " " + connection.tableRef(tableId);

		commandText += " SELECT " + this.columnList;
		commandText += " FROM [" + this.tableName + "]";

		// 2)  Append the WHERE clause.
		List<ParameterValue> params = null;
		if (dateFrom != null || dateTo != null) {
			// Both bounds are bound as TIMESTAMP parameters and converted to GMT when the session
			// property convertdatetimetogmt is set.
			boolean convert_datetime_to_gmt = session.getBooleanProperty("convertdatetimetogmt", false);

			params = new ArrayList<ParameterValue>();
			commandText += " WHERE ";
			if (dateFrom != null) {
				// Inclusive only when asked, so a boundary row loaded in the previous window is
				// not inserted again.
				if (includeFromBoundry) commandText += connection.dialect().quote(columnName) +  " >= @p1";
				else commandText += connection.dialect().quote(columnName) +  " > @p1";
					
				params.add(new ParameterValue("@p1", Types.TIMESTAMP, convert_datetime_to_gmt ? dateFrom.toGmt() : dateFrom));
			}
			if (dateFrom != null && dateTo != null) commandText += " AND ";
			if (dateTo != null) 
			{
				String paramName = "@p2";
				// Parameter numbering always starts at @p1: both bounds give "col >= @p1 AND col
				// <= @p2", and an upper bound alone gives "col <= @p1".
				if(dateFrom==null)
				{
					paramName = "@p1";
				}
				commandText += connection.dialect().quote(columnName) +  " <= " + paramName;
				params.add(new ParameterValue(paramName, Types.TIMESTAMP, convert_datetime_to_gmt ? dateTo.toGmt() : dateTo));
			}
			
			for(int i=0;i<params.size();i++)
			{
				params.get(i).setType(Types.TIMESTAMP);
			}
		}

		ResultSet2 rs = createCommand(params, commandText, caching);
		try {
			rows = rs.getUpdateCount();
		} finally {
			// The result set is closed even when reading the update count throws.
			rs.close();
		}
		
		return rows;
	}

	/**
	 * Issues a schema-only CACHE that creates or adjusts the cache table before any data is
	 * loaded, using the current columnList. ALTER SCHEMA is used only when the select is not * and
	 * either TOP is present or the settings ask for it; the DROP EXISTING and WITH TRUNCATE
	 * settings are appended.
	 */
	private void prepareSchema() throws Exception {
		
		String commandText = "CACHE " + connection.tableRef(tableId);

		// Alter the schema when the default select uses TOP without *, or when the settings ask for it.
		boolean selectStar = (query.getCacheStatement() != null && query.getCacheStatement().hasAll());
		boolean alterSchema = (query.getCacheStatement() != null && query.getCacheStatement().hasTop()) || connection.getSettings().isAlterSchema();
		
		String replacedVerb = (selectStar == false && alterSchema) ? "ALTER SCHEMA" : "KEEP SCHEMA";

		commandText += " " + replacedVerb + " SCHEMA ONLY";
		if (connection.getSettings().isDropExisting()) commandText += " DROP EXISTING";
		if (connection.getSettings().isWithTruncate()) commandText += " WITH TRUNCATE";
		commandText += " SELECT " + this.columnList;
		String commandText2 = commandText + " FROM [" + this.tableName + "]";
		createCommand(null, commandText2, false).close();
	}

	/**
	 * Entry point for a full replication run; it returns a ListResult carrying the total of
	 * inserted or updated rows.
	 */
	public ResultSetBase replicate(String queryToSync) throws Exception {
		this.queryOverride = queryToSync;

		DateFormatter jobStart = DateFormatter.now();
		DateFormatter whichDate = null;
		DateFormatter whichNextDate = null;
		try {
			session.logMessage(Messages.format("Executed query: [{0}].", query.getText()), 2);

			DateFormatter dateLastModified = null;
			DateFormatter dateTo = null;

			// Existence is checked before prepareSchema, so a table created by that call still
			// counts as new.
			boolean hasCacheTable = hasCacheTable();
			boolean ignoredOnInitial = isIgnoredOnInitial(hasCacheTable, tableName);
	
			int rowsDeleted = 0;
			boolean justEnsuringSchema = false;

			this.prepareSchema();
			// On reset or rebuild, treat the cache table as new.
			if((session.getCacheManager().getCacheSettings().isDropExisting() || session.getCacheManager().getCacheSettings().isWithTruncate()) && hasCacheTable == true)
			{
				// After a drop or truncate, old sync progress is not used, so the start date comes
				// from the start-date or minimum lookup instead.
				SyncStatusWriter csb = new SyncStatusWriter(connection);
				csb.addTable(tableId);
				csb.execute();
				hasCacheTable = false;
			}

			TableMetadata resultsLookingFor = session.getColumnsWithReferences(null, null, tableName);
			
			// Add the primary keys to the list, we will check the column list for this.
			for(int i=0;i<resultsLookingFor.size();i++)
			{
				if(resultsLookingFor.isPrimaryKey(i))
				{
					primaryKeys.add(resultsLookingFor.getColumnName(i));
				}
			}
			
			// A time-check column of "*" skips all window logic, giving one unfiltered insert.
			if(!this.columnName.equalsIgnoreCase("*"))
			{
				checkPrimaryKeys();

				if (hasCacheTable) dateLastModified = getLastModified();
				
				// Without a previous run, start from ReplicateStartDate if it is set.
				if(!ignoredOnInitial && dateLastModified == null)
				{
					String provided = session.getProperty("ReplicateStartDate");
					if(!StringUtil.isEmpty(provided))
					{
						try
						{
							dateLastModified = DateFormatter.parse(provided);
						}
						catch(Exception e)
						{
							throw MessageFormatter.createError("ReplicationException", "Failed to parse ReplicateStartDate.");
						}
					}
				}

				// Otherwise start from the minimum value in the source.
				if(!ignoredOnInitial && dateLastModified == null)
				{
					if (!StringUtil.isEmpty(minFunction))
					{
						dateLastModified = getMinDate();
						// Makes the first window inclusive (>=) so the row holding the minimum
						// value is not skipped.
						justEnsuringSchema = true;
					}
				}
				
				
				// Null when there is no interval or the first window would end after now, which
				// gives one open-ended batch.
				dateTo = nextBatchStart(dateLastModified);
				if (replicateDeleted && !schemaOnly && hasCacheTable) rowsDeleted = countDeleted(dateLastModified);
			}
			int rs = 0;
			int totalRowsInserted = 0;
			
			if(!StringUtil.isEmpty(queryOverride))
			{
				// The lock taken here is released in finally by the matching call with false.
				ReplicationLock.acquire(queryOverride, true);
			}

			// Example with a 60-minute interval, start 08:00 and now 10:30: windows 08:00 to 09:00
			// and 09:00 to 10:00 run, then nextBatchStart(10:00) is 11:00, which is not before
			// now. The last batch therefore runs from 10:00 with no upper bound and the loop ends.
			while (true) {
				if (dateLastModified != null) whichDate = new DateFormatter(dateLastModified.toDate());
				int recordsCached = 0;
				// Batch dialects are replicated in column groups.
				if(connection.dialect() instanceof BatchDialect)
				{
					recordsCached = replicateColumns(dateLastModified, dateTo, justEnsuringSchema, true);
				}
				else{
					recordsCached = insertRows(dateLastModified, dateTo, justEnsuringSchema, true);
				}
				if(justEnsuringSchema)
				{
					justEnsuringSchema=false;
				}

				// A negative update count ends the run without adding to the total.
				if (recordsCached <= -1) break;
				if (recordsCached > -1) totalRowsInserted += recordsCached;

				// The logged LastModTime is the window end, or the job start for an open-ended
				// batch, and it becomes the next run's starting point.
				logProgress("", dateTo == null ? jobStart : dateTo, jobStart, totalRowsInserted);
				if (dateTo == null) {
					break;
				} else if (recordsCached == 0) {
					// An empty window keeps the same lower bound and only pushes the upper bound
					// forward, so the next query covers a wider range.
					dateTo = nextBatchStart(dateTo);
				} else {
					dateLastModified = new DateFormatter(dateTo.toDate());
					dateTo = nextBatchStart(dateLastModified);
				}
			}
			
			DateFormatter end = DateFormatter.now();


			session.logMessage(Messages.format("Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", query.getText(), rowsDeleted, totalRowsInserted, StringUtil.dateDiff(end.toDate(), jobStart.toDate(), "millisecond")), 1);

			return new ListResult(null, totalRowsInserted);
		} catch (Exception e) {
			// The failure handling reads the replicator stored on the session's cache handle, not
			// this instance. When that replicator does not replicate deleted rows and is not
			// schema-only, the error is logged with the next window after the last batch start, or
			// that batch start itself.
			if (session.getCacheManager().cacheHandle.replicator != null && !session.getCacheManager().cacheHandle.replicator.replicateDeleted && !session.getCacheManager().cacheHandle.replicator.schemaOnly) {
				DateFormatter nextDate = nextBatchStart(whichDate);
				whichNextDate = (nextDate != null) ? nextDate : whichDate;
			}
			logProgress(StringUtil.describe(e), whichNextDate, jobStart, -1);
			if (session.getCacheManager().cacheHandle.replicator != null) {
				// The session-level replicator is closed and cleared before the exception is
				// rethrown.
				session.getCacheManager().cacheHandle.replicator.close();
				session.getCacheManager().cacheHandle.replicator = null;
			}
			throw e;
		} finally {
			if (queryOverride != null)
			{
				ReplicationLock.acquire(queryOverride, false);
			}
		}
	}

	/**
	 * Writes one sync status entry: status "S" with the row count, or "E" with the error text.
	 */
	private void logProgress(String error, DateFormatter lastModTime, DateFormatter startTime, int rowCount) throws Exception {
		SyncStatusWriter csb = new SyncStatusWriter(connection);
		String status = "", message = "";
		if (StringUtil.isEmpty(error)) {
			status = "S";
			message = "Records affected: " + rowCount;
		} else {
			status = "E";
			message = error;
		}
		csb.addEntry(new SyncStatusWriter.LogEntry(tableId, lastModTime, startTime, status, message));
		csb.execute();
	}
	
	public static String truncateName(CacheConnection connection, String objectName, String suffix) {
		return truncateName(connection.dialect(), connection.getSettings().getColumnNameMaxSize(), objectName, suffix);
	}
	
	/**
	 * Shortens only for TruncatingDialect with a positive limit. Example: limit 10, name
	 * "CustomerOrders" and empty suffix give "CustomerOr"; the suffix is kept whole and only the
	 * name part is cut.
	 */
	public static String truncateName(SqlDialect dialect, int maxLength, String objectName, String suffix)
	{
		String tblName = objectName + suffix;
		if(dialect instanceof TruncatingDialect && maxLength > 0 && tblName.length()>=maxLength)
		{
			objectName = objectName.substring(0, maxLength-suffix.length());
			tblName = objectName + suffix;
		}
		return tblName;
	}

	/**
	 * Returns the start plus the interval only if that is strictly before now; otherwise null,
	 * which callers treat as an open upper bound.
	 */
	private DateFormatter nextBatchStart(DateFormatter dateFrom) {
		if (intervalMinutes > 0 && dateFrom != null) {
			DateFormatter dt = new DateFormatter(dateFrom.toDate());
			dt.addMinutes(intervalMinutes);
			if (dt.compareTo(DateFormatter.now()) < 0) return dt;
		}
		return null;
	}

	/**
	 * Options have the form "name=v1,v2;other=v3". For example, option "issues" returns
	 * ["v1","v2"] from "Issues=v1,v2" because names match case-insensitively. No match gives an
	 * empty array and empty input gives null.
	 */
	public static String[] findOptionValues(String optionName, String rawOptions) throws QueryException {
		if (StringUtil.isEmpty(rawOptions)) return null;
		
		String[] parts = rawOptions.split(";");
		for (String part : parts) {
			String key = part.split("=")[0];
			String value = part.split("=")[1];
			if (key.toLowerCase().equals(optionName.toLowerCase())) {
				return value.split(",");
			}
		}
		return new String[0];
	}

	// Split and guard against null
	public static String[] splitList(String raw) throws QueryException {
		return StringUtil.isEmpty(raw) ? new String[0] : StringUtil.split(raw, true, ',');
	}

	/**
	 * Returns the first candidate the table has, or "*" when none match or the candidate array is
	 * null.
	 */
	public static String pickTimeColumn(TableMetadata table, String[] columnsToCheck) throws QueryException {
		String colName = "*";
		
		if(columnsToCheck != null)
		{
			for (String s : columnsToCheck) {
				if (table.hasColumn(s)) colName = s;
				// Stop at the first column that exists.
				if(!colName.equals("*"))
				{
					break;
				}
			}
		}
		return colName;
	}

	/**
	 * A per-table option list, when configured, takes precedence over the global candidate column
	 * list.
	 */
	public static String pickTimeCheckColumn(AbstractJiraConnection session, String tableName) throws Exception {
		String check = Config.source.getString(ConfigKey.ReplicationTimeCheckTables);
		if (!StringUtil.isEmpty(check)) {
			return pickTimeColumn(session.getColumnsWithReferences(null, null, tableName), findOptionValues(tableName, check));
		}

		String[] columns2 = splitList(Config.source.getString(ConfigKey.ReplicationTimeCheckColumn));
		return pickTimeColumn(session.getColumnsWithReferences(null, null, tableName), columns2);
	}
	
	/**
	 * Checks by substring search of each quoted key name in the lowercased select list, and throws
	 * naming the first key not found; a "*" list passes.
	 */
	private void checkPrimaryKeys() throws QueryException
	{
		String columnsToCheck = columnList.toString().toLowerCase();
		// A * selection includes every primary key.
		if(columnsToCheck.equals("*"))
		{
			return;
		}

		for(String s : primaryKeys)
		{
			if(!columnsToCheck.contains(SqlDialect.quoter.quote(s).toLowerCase()))
			{
				throw new QueryException("ReplicationException", "You must SELECT the primary key '" + s + "' to replicate this table.");
			}
		}
	}

	private StringBuilder buildSelectList(boolean includeVowels, int columnNameMaxSize) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		Vector<String> excluded = this.replicationSpec.getExcludedColumns();
		
		// With no length limit, vowels dropped and nothing excluded, just select *.
		if (columnNameMaxSize == -1 && !includeVowels && excluded.size() == 0) return new StringBuilder("*");

		ColumnInfo2[] columns = this.buildColumnInfos(this.replicationSpec.getSelect());
		// The star flag is true when the CACHE statement has no explicit select, which turns on
		// bracket escaping in aliases and names.
		sb = buildColumnList(columns, includeVowels, columnNameMaxSize, (this.replicationSpec.getSelect() == null), excluded);
		return sb;
	}

	private ColumnInfo2[] buildColumnInfos(StatementNode columnsClause) throws QueryException {
		// An explicit column list becomes metadata built from each reference's name and type; a
		// missing list or a leading "*" uses the full source metadata.
		if (columnsClause == null || columnsClause.getColumns().get(0).getName().equals("*")) return this.session.getColumnsWithReferences(null, null, tableName).getColumns();
		ColumnInfo2[] colsX = new ColumnInfo2[columnsClause.getColumns().size()];
		int i = 0;
		for(ColumnRef ref : columnsClause.getColumns())
		{
			colsX[i++] = new ColumnInfo2(ref.getName(), ref.getType());
		}
		return colsX;
	}

	/**
	 * The alias list is shared across all columns, so collisions are numbered in the order the
	 * columns appear.
	 */
	public static StringBuilder buildColumnList(ColumnInfo2[] columns, boolean includeVowels, int columnNameMaxSize, boolean star, Vector<String> excludedColumns) throws Exception {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> aliases = new ArrayList<String>();
		for (ColumnInfo2 col : columns) {
			// Skip excluded columns.
			boolean excluded = false;
			if(excludedColumns != null)
			{
				for(String s : excludedColumns)
				{
					if(s.toLowerCase().equals(col.getColumnName().toLowerCase()))
					{
						excluded = true;
					}
				}
			}
			if(excluded) continue;

			if (sb.length() != 0) sb.append(",");
			sb.append(buildColumnExpr(col, includeVowels, columnNameMaxSize, aliases, star));
		}

		return sb;
	}

	/**
	 * True only when no cache table exists and the table is listed in
	 * IgnoreIntervalsOnInitialReplicate, matched case-insensitively. replicate then skips the
	 * start-date and minimum lookups, so the first load is a single unbounded insert.
	 */
	public boolean isIgnoredOnInitial(boolean hasCacheTable, String table)
	{
		if(hasCacheTable)
		{
			return false;
		}
		boolean matchedList = false;
		table=table.toLowerCase();
		String[] ignoreon = Config.source.getStringArray(ConfigKey.IgnoreIntervalsOnInitialReplicate, null);
		if(ignoreon!=null)
		{
			for(String ignoreList : ignoreon)
			{
				if(ignoreList.toLowerCase().equals(table))
				{
					matchedList=true;
				}
			}
		}

		return matchedList;
	}
	
	/**
	 * Example with limit 5 and vowels kept: "Created" becomes alias "Creat". "Creator" then finds
	 * one earlier "Creat", gets appendix 1 and is cut to "Crea" plus "1", giving Creator AS Crea1
	 * in quoted form.
	 */
	public static StringBuilder buildColumnExpr(ColumnInfo2 col, boolean includeVowels, int columnNameMaxSize, ArrayList<String> aliasCheck, boolean star) throws Exception {	
		StringBuilder sbx = new StringBuilder();
		String element = col.getColumnName();
		String alias = col.getAlias();

		// Without vowels, shorten the alias by dropping them.
		if(!includeVowels)
		{
			for(String s : CacheReplicator.vowels)
			{
				alias = alias.replace(s, "");
			}
		}

		// Aliases that collide after shortening get a number appended.
		int appendix = 0;
		String alias2 = alias;
		if(columnNameMaxSize!=-1)
		{
			if(alias.length()>columnNameMaxSize)
			{
				alias2 = alias.substring(0, columnNameMaxSize);
			}
		}
		for(String s : aliasCheck)
		{
			if(alias2.toLowerCase().equals(s.toLowerCase()))
			{
				appendix++;
			}
		}
		// The cut alias is recorded before numbering, so every later column with the same cut stem
		// counts as a collision.
		aliasCheck.add(alias2);
		
		if(columnNameMaxSize==-1)
		{
			// No length limit.
		}
		else if(alias.length() + (appendix+"").length()  > columnNameMaxSize)
		{
			alias = alias.substring(0, columnNameMaxSize-(appendix+"").length());
		}
		if(appendix!=0)
		{
			alias += appendix;
		}

		// Escape square brackets.
		if(star)
		{
			alias = alias.replace("[", "\\[").replace("]", "\\]");
			element = element.replace("[", "\\[").replace("]", "\\]");
		}
		
		sbx.append(SqlDialect.quoter.quote(element));
		// AS is emitted only when the alias differs from the column name ignoring case.
		if(!element.toLowerCase().equals(alias.toLowerCase()))
		{
			sbx.append(" AS ").append(SqlDialect.quoter.quote(alias));
		}

		return sbx;
	}


	/**
	 * Closes the cache connection opened in the constructor.
	 */
	public void close() throws Exception {
		connection.close();
	}
}
