/*
 * Sends one parsed cache statement to the cache machinery of the connection's SchemaCacheManager.
 * CHECKCACHE and REPLICATE are handed to their own classes; any other kind becomes a
 * StatementRequest that cacheQuery runs against a fresh cache connection, or, with SCHEMA ONLY,
 * only creates the cache table.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** Runs the cache statements of a connection (CACHE, REPLICATE, CHECKCACHE) on its cache database. */
class CacheStatements {
  static ResultSet2 execute(AbstractJiraConnection connection, QueryStatement statement, List<BindParam> parameters) throws Exception {
    CacheStatement clause = statement.getCacheStatement();
    SchemaCacheManager cache = connection.getCacheManager();
    // The manager's cache connection is opened on first use.
    if (cache.cacheConnection == null) {
      cache.openCacheConnection();
    }
    List<ParameterValue> values = new ArrayList<>();
    for (BindParam p : parameters) {
      // Each bound parameter is cast to ParameterValue, so every entry must be one.
      values.add((ParameterValue)p);
    }
    if (clause.getKind() == SqlCommandType.CHECKCACHE) {
      cache.checkCacheConnection = cache.createCacheConnection();
      new CacheChecker(connection).checkCache(new CacheTable(clause));
      return new ListResult(0);
    }
    if (clause.getKind() == SqlCommandType.REPLICATE) {
      // The replicator is stored on the cache handle only while it runs and is cleared in finally,
      // even when replication fails.
      cache.cacheHandle.replicator = new CacheReplicator(connection, new PreparedQueryImpl(connection, statement), statement);
      try {
        return cache.cacheHandle.replicator.replicate(null);
      } finally {
        cache.cacheHandle.replicator = null;
      }
    }
    StatementRequest request = new StatementRequest();
    request.table = clause.getFrom();
    // WITH TRUNCATE is what sets writeToCache.
    request.writeToCache = clause.isTruncate();
    request.beginTransaction = "BEGIN".equals(clause.getTransaction());
    request.commit = "COMMIT".equals(clause.getTransaction());
    request.rollback = "ROLLBACK".equals(clause.getTransaction());
    request.transactionId = clause.getTransactionId();
    request.query = (clause.getSelect() == null) ? null : new QueryStatement(null, clause.getSelect(), SqlCommandType.SELECT);
    CacheConnection target = cache.createCacheConnection();
    // DROP EXISTING in the statement turns the setting on but does not turn off one already set.
    target.getSettings().setDropExisting(target.getSettings().isDropExisting() || clause.isDropExisting());
    if (clause.isSchemaOnly()) {
      // The select runs only to learn its columns, which shape the created table; the connection
      // is then completed as successful with no rows written.
      ResultSet2 rows = new StatementFactory().createQuery(connection, 1, request.query.getText()).execute(values);
      target.prepareCache(request.table, clause, rows.getColumns(), false, false, null, false);
      target.complete(true);
      return new ListResult(0);
    }
    return cache.cacheQuery(null, target, request, values);
  }
}
