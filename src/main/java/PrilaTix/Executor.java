package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the rows of a statement's table page by page: each call runs the table's script (GET; Issues has no script
 * and runs jiraadoSelect itself) with the statement as the "query" attribute and, for a later page, the rows@next
 * of the page before as the input Rows@Next.
 */
public class Executor {
  /**
   * This script is used for the issues table only when no issues.rsd loads. It reads the
   * /json/issues path as a search.
   */
  private static final String ISSUES = "<rsb:script><rsb:set attr=\"XPath\" value=\"/json/issues\"/><rsb:set attr=\"IsSearch\" value=\"true\"/>"
      + "<rsb:call op=\"jiraadoSelect\"><rsb:push/></rsb:call></rsb:script>";
  private final AbstractJiraConnection connection;
  private final QueryStatement statement;
  private EntityMetadata output = new EntityMetadata();

  public Executor(AbstractJiraConnection connection, QueryStatement statement) {
    this.connection = connection;
    this.statement = statement;
  }

  public ConnectionInfo getConnection() {
    return this.connection;
  }

  /** One page of rows; the page after it is requested through the batch's row handler once its rows are read. */
  public Batch execute(QueryRequest state, List<BindParam> columns, int start, Object context, Hashtable properties, int mode,
      CallType type) throws QueryException {
    // The permit is taken before the fetch and given back here only when the fetch fails. On
    // success it stays held for the returned page.
    Batch.acquirePermit(this.connection, properties);
    List<ConfigSource> rows;
    try {
      rows = fetch((String)properties.get(Batch.NEXT_ROWS_KEY));
    } catch (QueryException e) {
      Batch.releasePermit(this.connection);
      throw e;
    }
    Batch page = new Batch(this, state, columns, context, properties, mode);
    // fetch has just replaced output, so this page's rows@next reaches the row handler when the
    // cursor runs past the last row.
    page.setCursor(new PageCursor(rows, page.getRowHandler(), this.output));
    page.setTimestamp(System.currentTimeMillis());
    return page;
  }

  /** The rows of the page the request's options name (rows@next), the first page without one. */
  public List<ColumnDefinition> execute(QueryRequest request, int maxRows, int start, int timeout, int rowCount, int options,
      CallType type) throws QueryException {
    Hashtable properties = request.getOptions();
    // Without options the first page is read.
    return new ArrayList<ColumnDefinition>(fetch((properties == null) ? null : (String)properties.get(Batch.NEXT_ROWS_KEY)));
  }

  /** The request of the page after the last one read, or null when it was the last. */
  public Request nextRequest(ColumnDefinition lastRow, int rowCount, int timeout, QueryRequest request, int maxRows, long lastResponseTime) {
    // output holds the outputs of the last fetch. An empty or missing rows@next ends the paging.
    String next = this.output.get(Batch.NEXT_ROWS_KEY);
    if (StringUtil.isEmpty(next)) {
      return null;
    }
    Hashtable<String, String> properties = new Hashtable<>();
    properties.put(Batch.NEXT_ROWS_KEY, next);
    return new Request(this, request.getConnection(), properties, null, null, maxRows, timeout, rowCount, System.currentTimeMillis());
  }

  public void finish() {
    // Clears the outputs, so a later nextRequest returns null.
    this.output = new EntityMetadata();
  }

  private List<ConfigSource> fetch(String next) throws QueryException {
    EntityMetadata inputs = new EntityMetadata();
    // The first page is requested without a Rows@Next input.
    if (next != null) {
      inputs.put("Rows@Next", next);
    }
    Hashtable<String, Object> attributes = new Hashtable<>();
    attributes.put("connection", this.connection);
    attributes.put("query", this.statement);
    // The script is found from the table name plus .rsd, so table Projects loads Projects.rsd.
    RsbScript script = RsbScript.load(this.statement.getFrom().getName() + ".rsd");
    if (script == null) {
      // Only issues, in any case, falls back to the built-in script. Any other table without a
      // script fails.
      if (!"issues".equalsIgnoreCase(this.statement.getFrom().getName())) {
        throw new QueryException("ExecutionException", "The table [{0}] does not exist.", this.statement.getFrom().getName());
      }
      script = new RsbScript(ISSUES);
    }
    RequestContext result = script.run("GET", inputs, attributes);
    // Each call replaces the outputs, so nextRequest sees only the latest page.
    this.output = result.getOutput();
    return result.getRows();
  }

  /** Moves over a page's rows and, past the last, tells the handler the page's outputs. */
  private static class PageCursor implements Cursor {
    private final List<ConfigSource> rows;
    private final RowHandler handler;
    private final EntityMetadata output;
    private int index = -1;

    PageCursor(List<ConfigSource> rows, RowHandler handler, EntityMetadata output) {
      this.rows = rows;
      this.handler = handler;
      this.output = output;
    }

    @Override
    public boolean atEnd() {
      return this.index >= this.rows.size();
    }

    @Override
    public boolean move(int count) throws QueryException {
      // The cursor starts before the first row and moves one row per call, whatever count is. Each
      // call past the last row tells the handler again.
      if (++this.index < this.rows.size()) {
        return true;
      }
      if (this.handler != null) {
        this.handler.onRows(null, this.output);
      }
      return false;
    }

    @Override
    public ConfigSource current() {
      return this.rows.get(this.index);
    }
  }
}
