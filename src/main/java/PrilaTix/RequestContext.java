package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The context an op runs in: its input settings, the attributes of the statement ("connection", "query"), the values
 * read from a response (data), the rows it outputs and its outputs such as rows@next.
 */
public class RequestContext {
  private final ColumnDefinition settings;
  private final Hashtable<String, Object> attributes;
  private final EntityMetadata data = new EntityMetadata();
  private final EntityMetadata output;
  private final List<ConfigSource> rows;
  private final ResultHandler handler;
  private EntityMetadata row = new EntityMetadata();
  private boolean completed;

  public RequestContext(ColumnDefinition settings, Hashtable<String, Object> attributes) {
    // A top-level context has no handler, so its rows collect in its own list.
    this(settings, attributes, new ArrayList<>(), null, new EntityMetadata());
  }

  private RequestContext(ColumnDefinition settings, Hashtable<String, Object> attributes, List<ConfigSource> rows,
      ResultHandler handler, EntityMetadata output) {
    this.settings = settings;
    this.attributes = attributes;
    this.rows = rows;
    this.handler = handler;
    this.output = output;
  }

  public String getParameter(String name) {
    return this.settings.get(name);
  }

  public ColumnDefinition getSettings() {
    return this.settings;
  }

  /** The number of values of a repeated parameter (name#1, name#2, ...). */
  public int getCount(String name) {
    return this.settings.getCount(name);
  }

  public String getValue(String name, int index) throws QueryException {
    return this.settings.getString(name, index);
  }

  public EntityMetadata getData() {
    return this.data;
  }

  public Object getAttribute(String name) {
    return this.attributes.get(name);
  }

  /** The properties of the connection, by their normalized names. */
  public Hashtable<String, String> getProperties() {
    Hashtable<String, String> properties = new Hashtable<>();
    ConnectionInfo connection = (ConnectionInfo)getAttribute("connection");
    // With no connection, the result is empty. Null values are skipped because Hashtable rejects
    // null.
    if (connection != null) {
      for (String name : connection.getPropertyNames()) {
        String value = connection.getProperty(name);
        if (value != null) {
          properties.put(name, value);
        }
      }
    }
    return properties;
  }

  public void setOutput(String name, String value) {
    this.output.put(name, value);
  }

  public EntityMetadata getOutput() {
    return this.output;
  }

  public void complete() {
    this.completed = true;
  }

  public boolean isComplete() {
    return this.completed;
  }

  /** Sets a value of the row being built. */
  public void put(String name, String value) {
    this.row.put(name, value);
  }

  /** Outputs the row being built and starts a new one. */
  public void addRow() throws QueryException {
    // The row is swapped out before it is handed on, so the handler or list keeps a row that is no
    // longer written to.
    ConfigSource done = this.row;
    this.row = new EntityMetadata();
    addRow(done);
  }

  public void addRow(ConfigSource r) throws QueryException {
    if (this.handler != null) {
      this.handler.handleRow(r);
    } else {
      this.rows.add(r);
    }
  }

  public List<ConfigSource> getRows() {
    return this.rows;
  }

  /** Runs a request whose rows become rows of this context. */
  public void run(RequestHandler request, ColumnDefinition requestSettings) throws QueryException {
    // The child shares this context's rows, handler and output. Its rows and outputs land where
    // this context's would.
    runChild(request, new RequestContext(requestSettings, this.attributes, this.rows, this.handler, this.output));
  }

  /** Runs a request whose rows go to the handler. */
  public void execute(RequestHandler request, ColumnDefinition requestSettings, ResultHandler rowHandler) throws QueryException {
    // The child gets its own row list and sends rows to rowHandler. Output is still shared.
    runChild(request, new RequestContext(requestSettings, this.attributes, new ArrayList<>(), rowHandler, this.output));
  }

  private void runChild(RequestHandler request, RequestContext child) throws QueryException {
    request.execute(child);
    request.afterExecute(child);
    // Only data is copied back, after afterExecute. Child values replace this context's values
    // under the same key.
    for (String key : child.data.getKeys()) {
      this.data.put(key, child.data.get(key));
    }
  }
}
