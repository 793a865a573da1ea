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
    SchemaCacheManager cache = this.session.getCacheManager();
    if (this.useQueryCache && cache.queryCacheStore != null && this.statement.getType() == SqlCommandType.SELECT) {
      StringBuilder key = new StringBuilder(this.statement.getText());
      for (ParameterValue p : this.parameters) {
        key.append(';').append(p.getName()).append('=').append(p.getValue());
      }
      CachedRows rows = (CachedRows)cache.queryCacheStore.get(key.toString(), cache.getQueryCacheLevel());
      if (rows == null) {
        rows = new CachedRows(this.session.getDriver().execute(new QueryRequest(this.statement, this.mode), new ArrayList<BindParam>(this.parameters), -1));
        cache.queryCacheStore.put(key.toString(), rows);
      }
      return rows.open();
    }
    return this.session.getDriver().execute(new QueryRequest(this.statement, this.mode), new ArrayList<BindParam>(this.parameters), -1);
  }
}
