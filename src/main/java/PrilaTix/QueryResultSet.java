/*
 * Scrollable cursor over query rows that arrive in pages, either from a chain of Batch objects
 * (batch mode) or from continuation requests run through an Executor. The loaded page is held in
 * rows; rowIndex points inside it and rowOffset counts the rows of earlier pages. next() steps
 * through the page and, at its end, loads or replays the following one. When a PageCache exists,
 * each page is stored with its column bindings, so rewind() and absolute(-1) can return to page 0
 * without fetching again. initColumns() binds each select column, and getValue() reads through
 * that binding and converts the value.
 */
package PrilaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class QueryResultSet extends ResultSetBase implements ResultSetListener, ResultCursor2
{

	/**
	 * One page of rows with the bindings built for it. It captures the enclosing batch when
	 * constructed, so replaying the page in batch mode also restores where getNextPage continues
	 * from.
	 */
	class CachedPage extends CacheItem
	{
		/**
		 * Kept apart from rows so getRowCount still reports the page size after release() drops
		 * the list.
		 */
		private int rowCount;
		public List<ColumnDefinition> rows;
		public ColumnBinding columns[];
		public Batch batch = QueryResultSet.this.batch;

		public CachedPage(ColumnBinding cols[], List<ColumnDefinition> r)
		{
			this.columns = cols;
			this.rows = r;
			this.rowCount = r.size();
		}

		@Override
		public void release()
		{
			rows = null;
		}

		@Override
		public int getRowCount()
		{
			return rowCount;
		}
	}

	/**
	 * How one select column is read: resultIndex is a position in the row's value vector, or -1
	 * when the column is read through accessor instead.
	 */
	class ColumnBinding
	{
		public int resultIndex;
		public ColumnAccessor accessor;
	}

	private int maxRows = -1;
	protected List<ColumnDefinition> rows;
	private Batch batch;
	private Request request;
	private Request nextRequest;
	private ColumnBinding columns[];

	/**
	 * rowOffset counts the rows of all pages before the current one, and rowIndex is the position
	 * inside the current page, where -1 means before its first row.
	 */
	private int rowOffset = 0;
	protected int rowIndex = -1;
	private PageCache cache;
	/**
	 * Index of the current page in the cache sequence, with 0 as the first page; the fetch methods
	 * bump it before looking a page up.
	 */
	private int fetchCount = 0;
	/**
	 * -1 turns off the masking done in getValue.
	 */
	private int trialRowLimit = -1;
	protected List<ResultSetListener> listeners = new ArrayList<ResultSetListener>();
	private boolean qualifiedNames;
	private boolean useTableAlias;
	private boolean batchMode;
	/**
	 * Set only by the list-based constructor; when it is true, advanceRow logs each step at level
	 * 6.
	 */
	private boolean tracing;

	/**
	 * Used by duplicate().
	 */
	public QueryResultSet()
	{
	}

	public QueryResultSet(List<ColumnDefinition> r, StatementNode e, AbstractJiraConnection sess, PreparedQuery s)
			throws Exception
	{
		this(r, e, sess, s, -1, false, false, true);
	}

	public QueryResultSet(List<ColumnDefinition> r, StatementNode e, AbstractJiraConnection sess, PreparedQuery s, int maxRows,
			boolean cacheable, boolean liveQueryMode, boolean schemaPrefix) throws Exception
	{
		super(e, sess, s);

		this.rows = r;
		this.maxRows = maxRows;
		trialRowLimit = (sess == null) ? -1 : sess.logLevel;
		qualifiedNames = liveQueryMode;
		useTableAlias = schemaPrefix;

		initColumns();

		// cache the first page
		if (sess != null && cacheable)
		{
			// The first page becomes page 0, which rewind() needs; without a session no cache is
			// kept at all.
			cache = new PageCache();
			cache.add(new CachedPage(columns, r));
		}

		batchMode = false;
		// Tracing needs verbosity 5 or more and a non-blank log file path.
		tracing = sess != null && sess.getVerbosity() >= 5 && !StringUtil.isBlank(sess.getLogFilePath());
	}

	QueryResultSet(Batch next, StatementNode p, AbstractJiraConnection sess, PreparedQuery s, int maxRows, boolean cacheable,
			boolean liveQueryMode, boolean schemaPrefix) throws Exception
	{
		super(p, sess, s);

		this.batch = next;
		// Registers this cursor as the batch's listener; onFetch() relays those events to the
		// listeners added through addListener().
		this.batch.setListener(this);
		this.rows = next.getRows();
		this.maxRows = maxRows;
		trialRowLimit = (sess == null) ? -1 : sess.logLevel;
		qualifiedNames = liveQueryMode;
		useTableAlias = schemaPrefix;

		initColumns();

		// cache the first page
		if (sess != null && cacheable)
		{
			cache = new PageCache();
			cache.add(new CachedPage(columns, rows));
		}

		batchMode = true;
	}

	@Override
	public void addListener(ResultSetListener l)
	{
		// Null and already registered listeners (compared by equals) are ignored, so each one is
		// notified at most once per event.
		if (l == null)
		{
			return;
		}

		if (listeners.contains(l))
		{
			return;
		}

		listeners.add(l);
	}

	@Override
	public boolean previous() throws Exception
	{
		// Only moves back within the current page; at index 0 it returns false even if earlier
		// pages exist.
		if (rows == null)
		{
			return false;
		}
		else if (rowIndex > 0)
		{
			rowIndex--;
			return true;
		}

		return false;
	}

	@Override
	public boolean next() throws Exception
	{
		if (batchMode)
		{
			return advanceBatchRow();
		}
		else
		{
			return advanceRow();
		}
	}

	@Override
	public boolean absolute(int where) throws Exception
	{
		// absolute(-1) means before the first row. With cached pages this is rewind(), whose
		// result is returned as is, including false when page 0 is no longer held.
		if (cache != null && where == -1 && cache.getPageCount() > 0)
		{
			return rewind();
		}
		else if (where == -1)
		{
			// Without a cache, the first page is fetched again from the original request, but only
			// once the cursor has moved past it. Rows carrying an @isschema entry are dropped.
			if (fetchCount > 0)
			{
				rows = new ArrayList<ColumnDefinition>();
				long ts = System.currentTimeMillis();

				if (batchMode)
				{
					batch = fetchBatch(request);

					if (batch != null)
					{
						for (ColumnDefinition row : batch.getRows())
						{
							if (row.get("@isschema") != null)
							{
								continue;
							}

							rows.add(row);
						}
					}
				}
				else
				{
					List<ColumnDefinition> r = fetchRows(request);
					Tracer.logFetch(session, (nextRequest == null ? null : nextRequest.getKey()),
							r.size(), ts);

					for (ColumnDefinition row : r)
					{
						if (row.get("@isschema") != null)
						{
							continue;
						}

						rows.add(row);
					}
				}
			}

			fetchCount = 0;
			rowOffset = 0;
			rowIndex = -1;
		}

		// Other values are 1-based absolute row numbers mapped into the loaded page. Example:
		// rowOffset 100 and where 105 give relIndex 4. Rows outside the loaded page cannot be
		// reached and throw.
		int relIndex = (where == -1 ? -1 : where - 1 - rowOffset);

		if (relIndex < -1 || relIndex >= rows.size())
		{
			throw new QueryException("QueryResultSet", 
				MessageFormatter.format(
				"Index out of range: The index must be between 1 and {0}.", 
				rows.size()));
		}

		rowIndex = relIndex;
		return true;
	}

	@Override
	public void close() throws Exception
	{
		// With rows null after close, next() and previous() return false and getRowCount() returns
		// 0.
		columns = null;
		rows = null;
		rowIndex = -1;
		rowOffset = 0;
		cache = null;
		fetchCount = 0;
		maxRows = -1;

		super.close();
	}

	@Override
	public int getRow() throws QueryException
	{
		// Zero-based absolute position: after absolute(5) on the first page, rowIndex is 4 and
		// this returns 4. Before the first row it is rowOffset - 1.
		return rowOffset + rowIndex;
	}

	@Override
	public ResultSetBase duplicate() throws Exception
	{
		QueryResultSet dup = new QueryResultSet();
		copyTo((ResultSetBase) dup);

		return dup;
	}

	@Override
	public int getMaxRows()
	{
		return maxRows;
	}

	@Override
	public void onFetch() throws Exception
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			listeners.get(i).onFetch();
		}
	}

	@Override
	public boolean moveTo(int rowNum) throws Exception
	{
		// Unlike absolute(), rowNum is a zero-based index inside the current page only, with -1
		// meaning before its first row. Out-of-range values return false instead of throwing.
		if (rowNum < -1 || rowNum >= getRowCount())
		{
			return false;
		}

		rowIndex = rowNum;
		return true;
	}

	@Override
	public void setCacheSize(int pageNum) throws Exception
	{
		if (cache != null)
		{
			cache.setSize(pageNum);
		}
	}

	@Override
	public int getCacheSize() throws Exception
	{
		return (cache != null ? cache.getSize() : 0);
	}

	@Override
	public int getRowCount() throws Exception
	{
		// Counts only the rows of the loaded page, not the whole result.
		return (rows != null ? rows.size() : 0);
	}

	@Override
	public boolean rewind() throws Exception
	{
		// When getFirstIndex() is not 0, nothing changes and false is returned. nextRequest and
		// batch are left untouched, so paging past the cached pages continues from them.
		if (cache != null && cache.getFirstIndex() == 0)
		{
			CachedPage p = (CachedPage) cache.getPage(0);

			columns = p.columns;
			rows = p.rows;
			fetchCount = 0;
			rowOffset = 0;
			rowIndex = -1;

			return true;
		}

		return false;
	}

	@Override
	public boolean fetchNext() throws Exception
	{
		// Loads the following page whatever the current row is, and leaves rowIndex at 0 on
		// success.
		if (batchMode)
		{
			return fetchNextBatch();
		}
		else
		{
			return fetchNextBlock();
		}
	}

	@Override
	public boolean isScrollable()
	{
		return true;
	}

	@Override
	protected void copyTo(ResultSetBase dup)
	{
		// Fields are copied by reference, so the duplicate shares the row list, page cache, batch
		// and requests with this cursor. listeners, trialRowLimit, the naming flags and tracing
		// keep their field defaults in the copy.
		QueryResultSet other = (QueryResultSet) dup;

		other.maxRows = maxRows;
		other.rows = rows;
		other.nextRequest = nextRequest;
		other.columns = columns;
		other.rowIndex = rowIndex;
		other.rowOffset = rowOffset;
		other.cache = cache;
		other.fetchCount = fetchCount;
		other.batchMode = batchMode;
		other.batch = batch;
		other.request = request;

		super.copyTo(dup);
	}

	@Override
	protected Object getValue(int idx, int colType, int prec)
			throws Exception
	{
		Object columnVal = null;

		if (rowIndex == -1)
		{
			throw new QueryException("CBaseResultSet", MessageFormatter
					.format("You must iterate through the result set and"
							+ " check for the next row before reading from it."));
		}

		// idx selects both the parsed select column and its binding in columns[], which
		// initColumns() builds in the same order.
		ColumnRef col = (ColumnRef) parsed.getColumns().get(idx);
		ColumnExpression expr = col.getExpression();

		if (expr == null || rows == null || rows.get(rowIndex) == null)
		{
			return columnVal;
		}

		ColumnBinding b = columns[idx];		
		int j = b.resultIndex;
		String strVal = null;
		ColumnDefinition row = rows.get(rowIndex);

		// Indexed rows are read by position; if the vector is shorter than j, strVal stays null.
		if (j > -1)
		{
			RowBuilder acc = (RowBuilder)row;
			Vector v = acc.getValues();

			if (v.size() > j)
			{
				strVal = (String) v.get(j);

				// The limit is compared with the index inside the current page, not with getRow().
				// With a limit of 10, VARCHAR reads at indexes 10 and above on every page are
				// masked.
				if (trialRowLimit != -1 && colType == Types.VARCHAR)
				{
					// Rows beyond the trial limit are masked.
					if (rowIndex >= trialRowLimit)
					{
						strVal = "N/A-Trial Version";
					}
				}
			}
		}
		else if (!row.hasColumnIndex())
		{
			RowBuilder r = ((RowBuilder) row);
			strVal = r.getData().read(b.accessor, true);
		}

		// Function columns are evaluated against the whole row. If the declared SQL type matches
		// colType, the raw result is returned; otherwise it becomes text and is converted below
		// like a stored value.
		if (expr.function != null && expr.isFunction)
		{
			try
			{
				int binType = -1;

				if (expr.function.getResultType() != null)
				{
					binType = expr.function.getResultType().getSqlType();
				}

				columnVal = expr.function.evaluate(row);

				if (binType == colType)
				{
					return columnVal;
				}

				strVal = this.converter.toText(columnVal);
			}
			catch (Exception e)
			{
				throw new QueryException("", CryptoException.messageOf(e));
			}
		}
		else if (expr.literal != null && expr.isLiteral)
		{
			strVal = expr.literal.getValue((String) null);
		}

		try
		{
			boolean useLocalTime = false;			

			// For VARCHAR requests with column metadata, the text is parsed by the column's own
			// type and formatted back, so dates and numbers come out in the formatter's layout.
			if (colType == Types.VARCHAR)
			{
				ColumnInfo2 info = expr.getColumnInfo();

				if (info != null)
				{
					int sqlType = info.getDataType();										
					
					// The time-zone aware parse applies only to TIMESTAMP columns whose
					// useIndependentTime attribute is true.
					if (sqlType == Types.TIMESTAMP)
					{						
						useLocalTime = 
							StringUtil.toBoolean(info.getAttribute("useIndependentTime"), false);
					}

					if(useLocalTime)
					{
						DateValue dv = (DateValue)this.converter.parseWithTimeZone(strVal, sqlType, prec, false);
						return formatter.formatDate(dv);
					}
					else if ( (sqlType == Types.DATE || sqlType == Types.TIMESTAMP) )
					{
						DateValue dv = (DateValue)this.converter.parse(strVal, sqlType, prec);
						return formatter.formatDate(dv);
					}
					else
					{
						columnVal = this.converter.parse(strVal, sqlType, prec);
						return formatter.format(columnVal);
					}
				}
			}
			else if (colType == Types.DATE || colType == Types.TIMESTAMP)
			{
				ColumnInfo2 info = expr.getColumnInfo();

				if (info != null)
				{
					int sqlType = info.getDataType();										
					
					if (sqlType == Types.TIMESTAMP)
					{						
						useLocalTime = 
							StringUtil.toBoolean(info.getAttribute("useIndependentTime"), false);
					}

					if(useLocalTime)
					{
						return this.converter.parseWithTimeZone(strVal, sqlType, prec, false);
					}
					else if ( (sqlType == Types.DATE || sqlType == Types.TIMESTAMP) )
					{
						return this.converter.parse(strVal, sqlType, prec);
					}
				}
			}

			// Reached for all other types and for VARCHAR without column metadata.
			columnVal = this.converter.parse(strVal, colType, prec);
		}
		catch (Exception ex)
		{
			// ignoreConversionErrors decides per type whether a failed conversion becomes null or
			// is rethrown; the null case also logs the message when a session exists.
			if (ignoreConversionErrors(colType))
			{
				if(session != null)
				{
					session.logMessage(CryptoException.messageOf(ex), 0);
				}

				return null;
			}
			else
			{
				throw ex;
			}
		}

		return columnVal;
	}

	List<ColumnDefinition> getRows()
	{
		return rows;
	}

	void setRows(List<ColumnDefinition> arr)
	{
		this.rows = arr;
	}

	@Override
	public int getBufferedRowCount()
	{
		return (rows == null ? 0 : rows.size());
	}

	@Override
	Request getNextRequest()
	{
		return nextRequest;
	}

	@Override
	void setNextRequest(Request req)
	{
		this.nextRequest = req;
	}

	@Override
	Request getRequest()
	{
		return request;
	}

	@Override
	void setRequest(Request req)
	{
		this.request = req;
	}

	/**
	 * Builds one ColumnBinding per parsed select column. It runs in each constructor and after
	 * each newly fetched page, because a new page may map names to different positions.
	 */
	protected void initColumns() throws QueryException
	{
		HashMap columnIndex = null;

		// The name-to-position map is taken from the first row only, so every row of the page is
		// bound with the same positions. An empty page has no map.
		if(rows != null && rows.size() > 0 &&
			((RowBuilder)rows.get(0)).hasColumnIndex())
		{
			columnIndex = ((RowBuilder)rows.get(0)).getColumnIndex();
		}

		if (parsed == null)
		{
			columns = new ColumnBinding[0];
			return;
		}

		columns = new ColumnBinding[parsed.getColumns().size()];
		boolean liveQueryMode = parsed.isMultiTable();

		for (int i = 0; i < parsed.getColumns().size(); i++)
		{
			ColumnBinding b = new ColumnBinding();
			ColumnRef id = (ColumnRef) parsed.getColumns().get(i);
			ColumnExpression expr = id.getExpression();

			if (columnIndex != null && expr.name != null)
			{
				String alias = null;

				// Key example: a multi-table query with qualifiedNames false, useTableAlias true,
				// alias o and column Total gives the key o.total. Function columns and
				// single-table queries use just the lowercased name.
				if( (!qualifiedNames) && liveQueryMode &&
					(expr.function == null) )
				{
					alias = (useTableAlias
							 ? expr.getColumnInfo().getTableAlias()
					         : expr.getColumnInfo().getTableName());

					alias += ".";
					alias += expr.name;
					alias = alias.toLowerCase();
				}
				else
				{
					alias = expr.name.toLowerCase();
				}

				Object colIndex = null;

				// If the composed key is absent, the unmodified expression name is tried. When
				// neither is found, resultIndex stays -1 with no accessor, so getValue reads
				// nothing for that column.
				if(columnIndex.containsKey(alias))
				{
					colIndex = columnIndex.get(alias);
				}
				else if(columnIndex.containsKey(expr.name))
				{
					colIndex = columnIndex.get(expr.name);
				}

				if(colIndex != null)
				{
					b.resultIndex = (Integer)colIndex;
				}
				else
				{
					b.resultIndex = -1;
				}
			}
			else
			{
				b.resultIndex = -1;
				String alias = "";

				// Accessor names are table.column for multi-table queries, taking the table from
				// the column info and falling back to the FROM clause's table.
				if(liveQueryMode)
				{
					alias = expr.getColumnInfo().getTableName();

					if(alias == null)
					{
						FromClause fc = parsed.getFrom();

						if(fc != null)
						{
							alias = fc.getTableName();
						}						
					}

					alias += "." + expr.name;
				}
				else
				{
					alias = expr.name;
				}

				if (alias != null)
				{					
					alias = StringUtil.formatName(alias, true);

					if (expr != null)
					{
						b.accessor = NameUtils
								.lookup(alias);

						if (b.accessor == null)
						{
							// Retry with the normalized column name.
							expr.name = StringUtil
									.normalizeName(expr.name);
							// expr.name was overwritten above, so the normalized name stays in the
							// parsed statement for later rebinds; this retry drops any table
							// prefix.
							b.accessor = NameUtils
									.lookup(expr.name);
						}
					}
				}
			}

			columns[i] = b;
		}
	}

	private boolean advanceRow() throws Exception
	{
		// Logs the 1-based position being left, which is 0 before the first row, against the page
		// size.
		if (tracing)
		{
			int cnt = (rows == null ? 0 : rows.size());
			session.logMessage("QueryRS.Cursor: " + (rowIndex + 1)
					+ " of " + cnt, 6);
		}

		if (rows == null)
		{
			return false;
		}
		else if (rowIndex < rows.size() - 1)
		{
			rowIndex++;
			return true;
		}
		else
		{
			return fetchNextBlock();
		}
	}

	private boolean fetchNextBlock() throws Exception
	{
		// fetchCount is bumped even when no page follows.
		fetchCount++;

		// Pages already cached after a rewind are replayed instead of fetched again. rowOffset
		// grows by the size of the page being left: with pages of 50 rows, entering the third page
		// gives rowOffset 100.
		if (cache != null && fetchCount < cache.getPageCount())
		{
			CachedPage p = (CachedPage) cache.getPage(fetchCount);

			rowOffset += (rows == null ? 0 : rows.size());
			columns = p.columns;
			rows = p.rows;
			rowIndex = 0;
			return true;
		}
		else if (nextRequest == null || session == null)
		{
			return false;
		}

		// The connection and last response time are read first because fetchRows replaces
		// nextRequest, possibly with null.
		Connection2 con = nextRequest.getConnection();
		long lastResp = nextRequest.getLastResponseTime();
		rowOffset += (rows == null ? 0 : rows.size());
		long ts = System.currentTimeMillis();
		List<ColumnDefinition> r = fetchRows(nextRequest);
		Tracer.logFetch(session, (nextRequest == null ? null : nextRequest.getKey()),
				r.size(), ts);

		// A null nextRequest after the fetch marks the last page. The total of earlier rows plus
		// this page is then logged, timed from the query start when a query exists.
		if (nextRequest == null)
		{
			if (query != null)
			{
				lastResp = query.startTime;
			}

			Tracer.logTotal(session, con, 0, rowOffset + r.size(),
					lastResp);
		}

		if (r.size() == 0)
		{
			// No need to cache a page that will be empty.
			rows = r;
			// With an empty list, a later next() calls fetchNextBlock again, which returns false
			// because fetchRows cleared nextRequest.
			rowIndex = 0;
			return false;
		}

		rows = r;
		// Bindings are rebuilt for the new page before it is cached with them.
		initColumns();
		rowIndex = 0;

		if (cache != null)
		{
			cache.add(new CachedPage(columns, rows));
		}

		return true;
	}

	private boolean fetchNextBatch() throws Exception
	{
		fetchCount++;

		if (cache != null && fetchCount < cache.getPageCount())
		{
			CachedPage p = (CachedPage) cache.getPage(fetchCount);

			rowOffset += (rows == null ? 0 : rows.size());
			batch = p.batch;
			columns = p.columns;
			rows = p.rows;
			rowIndex = 0;
			return true;
		}

		// Batch mode follows the batch chain and needs no request or session.
		Batch next = batch.getNextPage();

		if (next == null || next.getRowCount() <= 0)
		{
			// At the end, rowIndex goes one past the last row and rowOffset is not advanced. For
			// example, a last page of 30 rows leaves rowIndex 30, so previous() moves back to 29.
			rowIndex = (rows == null ? 0 : rows.size());
			return false;
		}

		rowOffset += (rows == null ? 0 : rows.size());
		batch = next;
		rows = batch.getRows();
		// Logged after rowOffset and batch have moved, so the totals include the new page.
		logFetchStats();
		initColumns();
		rowIndex = 0;

		if (cache != null)
		{
			// batch already points at the new page here, so the CachedPage records it.
			cache.add(new CachedPage(columns, rows));
		}

		return true;
	}

	private boolean advanceBatchRow() throws Exception
	{
		if (rows == null)
		{
			return false;
		}
		else if (rowIndex < rows.size() - 1)
		{
			rowIndex++;
			return true;
		}
		else
		{
			return fetchNextBatch();
		}
	}

	private Batch fetchBatch(Request next) throws QueryException
	{
		// Used by absolute(-1) in batch mode to fetch the first page again for the given request.
		Batch b = batch.fetchPage(next);

		return b;
	}

	private List<ColumnDefinition> fetchRows(Request next)
			throws QueryException
	{
		// This local list and the QueryRequest below shadow the fields of the same names;
		// nextRequest is the only field of this cursor changed here.
		List<ColumnDefinition> rows = new ArrayList<ColumnDefinition>();

		if (next == null)
		{
			return rows;
		}

		Executor control = (Executor) next.getExecutor();
		Connection2 pda = next.getConnection();
		QueryRequest request = new QueryRequest(pda, 1, next.getProperties());

		try
		{
			int opt = (pda != null && pda.getStreamHandler() != null) ? 4 : 0;
			// Notify listeners before the rows are read.
			for (int i = 0; i < listeners.size(); i++)
			{
				listeners.get(i).onFetch();
			}

			rows = control.execute(request,
					next.getMaxRows(),
					0,
					next.getTimeout(),
					next.getRowCount(),
					opt,
					CallType.CALL_TABLE_DATA);

			// A non-empty page yields a continuation request built from its last row. An empty
			// page finishes the executor and clears nextRequest, which ends paging in
			// fetchNextBlock.
			if (rows.size() > 0)
			{
				nextRequest = control.nextRequest(rows
						.get(rows.size() - 1), next.getRowCount(), next.getTimeout(),
						request, next.getMaxRows(), next.getLastResponseTime());
			}
			else
			{
				control.finish();
				nextRequest = null;
			}
		}
		catch (Exception ex)
		{
			session.logMessage("Error: " + StringUtil.describe(ex), 0);
			throw new QueryException("", CryptoException.messageOf(ex));
		}

		return rows;
	}

	private void logFetchStats()
	{
		if (batch == null)
		{
			return;
		}

		int cnt = 0;

		try
		{
			cnt = batch.getRowCount();
		}
		catch (Exception ex)
		{
		}

		Batch next = batch.getNextPage();
		String key = null;

		if (next != null)
		{
			key = next.getNextKey();
		}

		long lastResp = 0;
		Tracer.logFetch(session, key, cnt, batch.getTimestamp());

		// No key for a following page marks the end, so the total of rowOffset plus this page is
		// logged; pages of 100, 100 and 30 report 230.
		if (key == null)
		{
			if (query != null)
			{
				lastResp = query.startTime;
			}

			Tracer.logTotal(session, batch.getState().getConnection(), 0, rowOffset + cnt,
					lastResp);
		}
	}
}
