/*
 * Binds a parsed statement to a connection and runs it through that connection's driver, building
 * a fresh request from the statement and current mode on each run.
 */
package PrilaTix;

import java.util.ArrayList;

/** A parsed statement run through the connection's driver session. */
public class PreparedQueryImpl extends PreparedQuery {
  private boolean useQueryCache = true;

  public PreparedQueryImpl(AbstractJiraConnection session, QueryStatement statement) {
    this.session = session;
    this.statement = statement;
  }

  public void setUseQueryCache(boolean useQueryCache) {
    this.useQueryCache = useQueryCache;
  }

  public boolean isUseQueryCache() {
    return this.useQueryCache;
  }

  @Override
  protected ResultSet2 runQuery() throws Exception {
    // The bound parameters are copied into a new list, so the driver gets its own list rather than
    // the one this query keeps.
    return this.session.getDriver().execute(new QueryRequest(this.statement, this.mode), new ArrayList<BindParam>(this.parameters), -1);
  }
}
