/*
 * Holds one page of query rows that are read lazily from a cursor, split into schema rows and data
 * rows, and turned into column metadata. A page built with mode 0 or 4 gets a row handler. When
 * row metadata carries a "rows@next" key, that handler runs the same request again with the key
 * and links the result as nextPage, so pages form a chain. Reading a page's rows happens once,
 * through getRows, getRowCount or the prefetch in fetchPage, and ends by releasing a permit on the
 * connection's semaphore. The static acquirePermit waits up to two minutes for one of five
 * permits. The semaphore map, counter and LOCK are shared by every page.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class represents a page of a result set.
 */
public class Batch
{
  /**
   * Longest wait for a permit in acquirePermit: 120000 ms, or two minutes, after which a
   * "Timeout." QueryException is thrown.
   */
  private static final int TIMEOUT_MILLIS = 120000;

  /**
   * Monitor shared by every Batch, so next-page requests from all pages run one at a time.
   */
  private static final Object LOCK = new Object();
  /**
   * Permits in each connection's semaphore; twice this value, 10, is also the number of distinct
   * iterator keys handed out.
   */
  private static int MAX_PERMITS = 5;
  /**
   * Count of acquirePermit calls, read and incremented only while holding the semaphores monitor.
   */
  private static int counter = 0;

  /**
   * Maps a connection's "_userconnection" property to its fair semaphore; acquirePermit creates
   * entries on first use and releasePermit looks them up.
   */
  private static Hashtable<String, Semaphore> semaphores =
      new Hashtable<String, Semaphore>();

  private QueryRequest state;
  private Executor executor;
  private Hashtable properties;
  private List<BindParam> columns;
  private Object context;
  private int mode;
  /**
   * Set only for modes 0 and 4 and null otherwise, so other pages offer no handler that could
   * trigger next-page requests.
   */
  private NextPageHandler rowHandler;
  private long timestamp;
  private TableMetadata pageData;
  private List<ConfigSource> rows;
  private boolean includeSchema;
  private Cursor cursor;
  private ResultSetListener listener;
  /**
   * Set by prefetchNextPages so that this page stops requesting further pages.
   */
  private boolean nextRequested = false;
  /**
   * The rows@next value this page was fetched with; null for a first page.
   */
  private String nextKey;
  private Batch nextPage;
  /**
   * True once rows have been read or were supplied at construction, which makes fetchRows return
   * at once.
   */
  private boolean fetched;

  /**
   * Property key that holds the key of the next page.
   */
  public static final String NEXT_ROWS_KEY = "rows@next";

  /**
   * Bridges row callbacks to the owning page: onRows passes its metadata to fetchNextIfNeeded,
   * which decides whether to request the next page.
   */
  class NextPageHandler implements RowHandler
  {
    private Batch owner;

    public NextPageHandler(Batch owner)
    {
      this.owner = owner;
    }

    @Override
    public void onRows(
        ConnectionConfig conn,
        EntityMetadata metadata)
      throws QueryException
    {
      // If the rows@next entity metadata is set, fetch the next batch.
      this.owner.fetchNextIfNeeded(metadata);
    }
  }
  
  /**
   * Creates a new page.
   * @param executor The executor for the page.
   * @param state The query state.
   * @param columns The column list for this request.
   * @param context The request context.
   * @param properties The request properties.
   * @param mode The mode; 0 and 4 install a next-page handler.
   */
  public Batch(
      Executor executor,
      QueryRequest state,
      List<BindParam> columns,
      Object context,
      Hashtable properties,
      int mode)
    throws QueryException
  {
    this.executor = executor;
    this.state = state;
    this.columns = columns;
    this.context = context;
    this.properties = properties;
    this.mode = mode;

    if (mode == 0 || mode == 4)
      this.rowHandler = new NextPageHandler(this);
    else
      this.rowHandler = null;

    this.pageData = null;
    this.rows = null;
    // Any non-empty ResultsIncludeSchema setting turns on the splitting of "@isschema" rows from
    // data rows.
    this.includeSchema = !StringUtil.isEmpty(
      Config.source.getString(ConfigKey.ResultsIncludeSchema));
    this.cursor = null;
    this.nextKey = null;
    this.listener = null;
    this.fetched = false;
  }

  /**
   * Create a new page.
   * @param rows Rows in the batch.
   */
  public Batch(List<ConfigSource> rows)
  {
    this.executor = null;
    this.state = null;
    this.columns = null;
    this.context = null;
    this.properties = null;
    this.mode = 0;
    this.pageData = null;

    this.rows = rows;
    this.includeSchema = false;
    this.cursor = null;
    this.nextKey = null;
    this.rowHandler = null;
    this.listener = null;
    // The rows are already known, so fetchRows returns at once and no cursor or executor is
    // needed.
    this.fetched = true;
  }

  public static Batch create(
      AbstractJiraConnection conn,
      String tableName,
      List<ConfigSource> rows)
    throws QueryException
  {
    // Resolves to the one-argument constructor, giving a page already marked fetched; its row list
    // is then replaced with a new list, so the input list is not modified.
    Batch batch = new Batch(null);
    batch.rows = new ArrayList<ConfigSource>();
    List<ConfigSource> schemaRows = new ArrayList<ConfigSource>();

    boolean includeSchema = !StringUtil.isEmpty(
      Config.source.getString(ConfigKey.ResultsIncludeSchema));

    for (ConfigSource row: rows)
    {
      // While schema mode is on, rows flagged "@isschema" become schema rows, and the first one's
      // TableName fills a null tableName.
      if (includeSchema && row.getString("@isschema")  != null)
      {
        if (tableName == null)
          tableName = row.getString("TableName");

        schemaRows.add(row);
      }
      else
      {
        // The first data row after any schema row ends schema mode, while a data row before any
        // schema row leaves it on; e.g. rows S1, S2, D1, S3 give schema rows S1, S2 and data rows
        // D1, S3.
        if (includeSchema && schemaRows.size() > 0)
          includeSchema = false;

        batch.rows.add(row);
      }
    }

    batch.pageData = buildPageData(conn, tableName, schemaRows);
    // Releases a permit for conn just as reading a cursor page does; releasePermit throws if no
    // semaphore exists for the connection id.
    releasePermit(conn);

    return batch;
  }

  /**
   * Fetches all pending next pages, then executes the given request.
   * @param req The batch request.
   */
  public Batch fetchPage(Request req)
    throws QueryException
  {
    try
    {
      Connection2 conn = req.getConnection();
      QueryRequest state = new QueryRequest(conn, 1);
      int mode = 0;

      // Mode 4 is used when the connection reports schema info, otherwise 0; the Batch constructor
      // installs a next-page handler for both values.
      if (conn != null && conn.getSchemaInfo() != null)
        mode = 4;

      // Pages chained after this one are read to the end before the new request runs, so their
      // cursors are drained and their permits released first.
      this.prefetchNextPages();

      return this.executor.execute(
        state,
        req.getColumns(),
        0,
        req.getContext(),
        req.getProperties(),
        mode,
        CallType.CALL_TABLE_DATA);
    }
    catch (Exception e)
    {
      // Any failure, prefetch included, is logged through reportError and rethrown as a
      // QueryException with an empty code.
      this.reportError("Error: " + StringUtil.describe(e), 0);

      throw new QueryException("", CryptoException.messageOf(e));
    }
  }

  /**
   * @return the state
   */
  public QueryRequest getState()
  {
    return this.state;
  }

  /**
   * @return The key to fetch next page.
   */
  public String getNextKey()
  {
    return this.nextKey;
  }

  /**
   * @return The timestamp of the page.
   */
  public long getTimestamp()
  {
    return this.timestamp;
  }

  /**
   * @param listener the listener to set
   */
  public void setListener(ResultSetListener listener)
  {
    this.listener = listener;
  }

  /**
   * @return the pageData
   */
  public TableMetadata getPageData()
    throws QueryException
  {
    return this.pageData;
  }

  /**
   * @return Get the rows fetched.
   */
  public List<ColumnDefinition> getRows()
    throws QueryException
  {
    // Reads the cursor on first use; the returned list is a new list, so changing it does not
    // change the page.
    this.fetchRows();
    return new ArrayList<ColumnDefinition>(this.rows);
  }

  /**
   * @return the rows count.
   */
  public int getRowCount()
    throws QueryException
  {
    int rowCount = 0;
    // Reading first also fills pageData and releases the permit; a page built with a null row list
    // reports 0.
    this.fetchRows();

    if (this.rows != null)
      rowCount = this.rows.size();

    return rowCount;
  }

  public Batch getNextPage()
  {
    return this.nextPage;
  }

  /**
   * @param includeSchema the includeSchema to set
   */
  void setIncludeSchema(boolean includeSchema)
  {
    this.includeSchema = includeSchema;
  }

  /**
   * @param timestamp the timestamp to set
   */
  void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  /**
   * @param cursor the cursor to set
   */
  void setCursor(Cursor cursor)
  {
    this.cursor = cursor;
  }

  /**
   * @return The handler for the rows.
   */
  RowHandler getRowHandler()
  {
    return this.rowHandler;
  }

  private void prefetchNextPages()
    throws QueryException
  {
    ArrayList<Batch> batches = new ArrayList<Batch>();

    // The chain is captured before any reading, so pages linked while rows are read are not walked
    // in this call.
    for (Batch p = this.nextPage; p != null; p = p.nextPage)
      batches.add(p);

    for (Batch b: batches)
    {
      // Marked before reading, so this page's fetchNextIfNeeded and requestNextPage no longer ask
      // for another page.
      b.nextRequested = true;
      b.fetchRows();
    }
  }

  private void fetchRows()
    throws QueryException
  {
    if (this.fetched)
      return;

    // Set before reading, so a read that fails is not retried and later calls see whatever rows
    // were collected.
    this.fetched = true;
    TableRef visitor = null;

    // The fallback table name comes from the statement's FROM reference, or for a kind 4 request
    // from its table name, and otherwise is "DUMMY".
    if (this.state != null)
    {
      if (this.state.getStatement().getFrom() != null)
      {
        visitor = this.state.getStatement().getFrom();
      }
      else
      {
        if (this.state.getKind() == 4)
        {
          visitor = new TableRef(
            this.state.getStatement().getTableName());
        }
      }
    }

    if (visitor == null)
      visitor = new TableRef("DUMMY");

    List<ConfigSource> schemaRows = new ArrayList<ConfigSource>();
    String tableName = null;
    this.rows = new ArrayList<ConfigSource>();
    // Kept local, so ending schema mode during this read leaves the page's own setting unchanged.
    boolean includeSchema = this.includeSchema;

    try
    {
      while (!this.cursor.atEnd() &&
        this.cursor.move(-1))
      {
        ConfigSource row = this.cursor.current();

        if (includeSchema && row.getString("@isschema")  != null)
        {
          if (tableName == null)
            tableName = row.getString("TableName");

          schemaRows.add(row);
        }
        else
        {
          // Same rule as in create: the first data row after schema rows ends schema mode, so
          // later "@isschema" rows are kept as data.
          if (includeSchema && schemaRows.size() > 0)
            includeSchema = false;

          this.rows.add(row);
        }
      }
    }
    finally
    {
      // Done in finally, so the permit is released even when reading the cursor throws.
      releasePermit(this.executor.getConnection());
    }

    // A TableName taken from the schema rows wins over the statement's name or "DUMMY".
    if (StringUtil.isEmpty(tableName))
      tableName = visitor.getName();

    this.pageData = buildPageData(
      this.executor.getConnection(),
      tableName,
      schemaRows);
  }

  private void fetchNextIfNeeded(EntityMetadata metadata)
    throws QueryException
  {
    // Once a next page exists, later metadata is ignored.
    if (this.nextPage == null)
    {
      if (metadata != null)
      {
        String nextKey = metadata.get(Batch.NEXT_ROWS_KEY);

        // Only a non-empty key that differs from the key this page was itself fetched with is
        // requested, so a page never requests itself again, and only before prefetch has marked
        // the page.
        if (nextKey != null &&
          !nextKey.equals("") &&
          (this.nextKey == null || !nextKey.equals(this.nextKey)) &&
          !this.nextRequested)
        {
          this.requestNextPage(nextKey);
        }
      }
    }
  }

  private void requestNextPage(String nextKey)
    throws QueryException
  {
    // Fetch the next batch.
    try
    {
      // LOCK serializes next-page requests across all pages; nextRequested is checked again inside
      // it because prefetchNextPages sets the flag without holding the lock.
      synchronized (Batch.LOCK)
      {
        // The listener is told of a fetch even when the recheck then skips the request.
        if (this.listener != null)
          this.listener.onFetch();

        if (!this.nextRequested)
        {
          // A copy gets the key, so this page's own properties table gains no rows@next entry.
          Hashtable properties = copyTable(this.properties);
          properties.put(Batch.NEXT_ROWS_KEY, nextKey);

          this.nextPage = this.executor.execute(
            this.state,
            this.columns,
            0,
            this.context,
            properties,
            this.mode,
            CallType.CALL_TABLE_DATA);

          // Records on the new page the key that produced it, which that page's fetchNextIfNeeded
          // compares against.
          this.nextPage.nextKey = nextKey;
        }
      }
    }
    catch (Exception e)
    {
      this.reportError("Error: " + StringUtil.describe(e), 0);

      throw new QueryException("", CryptoException.messageOf(e));
    }
  }

  private void reportError(String message, int level)
  {
    // The message is logged only when the executor's connection is of the subclass checked below;
    // for any other connection it is dropped.
    ConnectionInfo conn = this.executor.getConnection();

    if (conn instanceof AbstractJiraConnection)
      ((AbstractJiraConnection)conn).logMessage(message, level);
  }


  private static TableMetadata buildPageData(
    ConnectionInfo conn,
    String tableName,
    List<ConfigSource> schemaRows)
    throws QueryException
  {
    // Null or empty schema rows give metadata with zero columns.
    if (schemaRows != null && schemaRows.size() > 0)
    {
      SchemaBuilder builder = new SchemaBuilder(null);
      builder.setConnection(conn);

      ColumnInfo2[] pageColumns =
        builder.build(tableName, schemaRows, false);

      ColumnInfo2 rsbCol = null;
      ColumnInfo2[] updatedColumns = new ColumnInfo2[pageColumns.length];

      // Column i is paired with schema row i, so the builder must return one column per schema row
      // in the same order.
      for (int i = 0; i < pageColumns.length; i++)
      {
        rsbCol = pageColumns[i];
        ConfigSource schemaRow = schemaRows.get(i);

        // A schema row's BaseColumnName, when present, replaces the built name; e.g. a column
        // built as "Total" whose row has BaseColumnName "Amount" becomes "Amount" at ordinal i.
        String baseName = schemaRow.getString("BaseColumnName");

        if (baseName == null)
          baseName = rsbCol.getColumnName();

        updatedColumns[i] = new ColumnInfo2(i,
          rsbCol.getDataType(), rsbCol.getColumnSize(),
          baseName,
          rsbCol.getDecimalDigits(), rsbCol);
      }

      return new TableMetadata(updatedColumns);
    }

    return new TableMetadata(new ColumnInfo2[0]);
  }

  /**
   * Shallow copy: keys and values are the same objects as in the source, and a null table gives an
   * empty one.
   */
  private static Hashtable copyTable(Hashtable table)
  {
    if (table == null)
      return new Hashtable();

    Hashtable table2 = new Hashtable();

    for (Enumeration e = table.keys(); e.hasMoreElements();)
    {
      Object key = e.nextElement();
      table2.put(key, table.get(key));
    }

    return table2;
  }

  /**
   * Acquire a semaphore for the specific connection.
   * @param conn The connection.
   * @param rsbProps The properties.
   */
  public static void acquirePermit(
      ConnectionInfo conn,
      Hashtable rsbProps)
    throws QueryException
  {
    // Semaphores are keyed by the "_userconnection" property, so connections with the same value
    // share permits.
    String connId = conn.getProperty("_userconnection");

    if (StringUtil.isEmpty(connId))
    {
      throw new QueryException("rsb:pageresult:acquire page",
        "Unknown connection.  Shouldn't happen!");
    }

    Semaphore semaphore = null;

    // Creating the semaphore and taking a counter value happen under one monitor, so two callers
    // can neither create two semaphores for one id nor get the same counter value.
    synchronized (semaphores)
    {
      if (!semaphores.containsKey(connId))
      {
        semaphore = new Semaphore(MAX_PERMITS, true);
        semaphores.put(connId, semaphore);
      }
      else
      {
        semaphore = semaphores.get(connId);
      }

      // Keys cycle through "0" to "9"; e.g. with counter 13, 13 % (2 * 5) = 3 gives "3".
      String iteratorKey = Batch.counter % (2 * Batch.MAX_PERMITS) + "";
      Batch.counter++;

      rsbProps.put("RSBIteratorKey", iteratorKey);
    }

    // Waiting happens outside the monitor, so callers waiting on one connection do not hold up the
    // map for other connections; the fair semaphore grants permits in arrival order.
    try
    {
      if (!semaphore.tryAcquire(
        1,
        Batch.TIMEOUT_MILLIS,
        TimeUnit.MILLISECONDS))
      {
        throw new QueryException("rsb:iterator", "Timeout.");
      }
    }
    catch (InterruptedException e)
    {
      throw new QueryException("rsb:iterator", "semaphore acquire failed.");
    }
  }

  /**
   * Release a semaphore.
   * @param conn The connection whose semaphore is released.
   */
  public static void releasePermit(ConnectionInfo conn)
    throws QueryException
  {
    Semaphore semaphore = null;
    String connId = conn.getProperty("_userconnection");
    
    // An unknown id means acquirePermit never created a semaphore for it, and this is reported as
    // an error rather than ignored.
    if (semaphores.containsKey(connId))
      semaphore = semaphores.get(connId);

    if (semaphore == null)
    {
      throw new QueryException("rsb:pageresult:release page",
        "Unknown connection.  Shouldn't happen!");
    }

    semaphore.release(1);
  }
}
