/*
 * Carries everything needed to ask for one page of a table's rows: the executor, connection, bound
 * columns, an opaque context object, paging limits and timing. Every field is final and set once
 * by the constructor, and the getters return the stored references, so later changes to the
 * properties table passed in show through getProperties and getKey.
 */
package PrilaTix;

import java.util.Hashtable;
import java.util.List;

/** A request for a page of a table's rows: its executor and the properties (rows@next) of the page. */
public class Request {
  private final Executor executor;
  private final Connection2 connection;
  private final Hashtable properties;
  private final List<BindParam> columns;
  private final Object context;
  private final int maxRows;
  private final int timeout;
  private final int rowCount;
  private final long lastResponseTime;

  public Request(Executor executor, Connection2 connection, Hashtable properties, List<BindParam> columns, Object context, int maxRows,
      int timeout, int rowCount, long lastResponseTime) {
    this.executor = executor;
    this.connection = connection;
    this.properties = properties;
    this.columns = columns;
    this.context = context;
    this.maxRows = maxRows;
    this.timeout = timeout;
    this.rowCount = rowCount;
    this.lastResponseTime = lastResponseTime;
  }

  public Object getExecutor() {
    return this.executor;
  }

  public Connection2 getConnection() {
    return this.connection;
  }

  /** The rows@next key of the page. */
  public String getKey() {
    // A missing key gives null, and a value under the key that is not a String fails here with
    // ClassCastException.
    return (String)this.properties.get(Batch.NEXT_ROWS_KEY);
  }

  public Hashtable getProperties() {
    return this.properties;
  }

  public List<BindParam> getColumns() {
    return this.columns;
  }

  public Object getContext() {
    return this.context;
  }

  public int getMaxRows() {
    return this.maxRows;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public int getRowCount() {
    return this.rowCount;
  }

  public long getLastResponseTime() {
    return this.lastResponseTime;
  }
}
