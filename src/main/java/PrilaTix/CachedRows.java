/*
 * Keeps SELECT results in the connection's query cache store, keyed by statement text and
 * parameter values, so a repeat of the query within the cache duration reuses them. execute fills
 * the cache on a miss, and every hit or miss returns a fresh cursor from open over the same stored
 * row arrays.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** The rows of a result read once and kept (QueryCache): every open() gives a new cursor over them. */
class CachedRows {
  private final ColumnInfo2[] columns;
  private final List<Object[]> rows = new ArrayList<>();

  /** Runs a SELECT through the connection's query cache (QueryCache=N): its rows are kept for N seconds by text and parameters. */
  static ResultSet2 execute(PreparedQuery query, java.util.concurrent.Callable<ResultSet2> run) throws Exception {
    SchemaCacheManager cache = query.session.getCacheManager();
    if (cache.queryCacheStore == null || query.statement.getType() != SqlCommandType.SELECT
        || (query instanceof PreparedQueryImpl && !((PreparedQueryImpl)query).isUseQueryCache())) {
      return run.call();
    }
    StringBuilder key = new StringBuilder(query.statement.getText());
    for (ParameterValue p : query.parameters) {
      // The key appends ;name=value for each parameter, e.g. SELECT * FROM t WHERE id = @id with
      // id set to 5 gives that text followed by ;id=5.
      key.append(';').append(p.getName()).append('=').append(p.getValue());
    }
    CachedRows rows = (CachedRows)cache.queryCacheStore.get(key.toString(), cache.getQueryCacheDuration());
    if (rows == null) {
      rows = new CachedRows(run.call());
      cache.queryCacheStore.put(key.toString(), rows);
    }
    return rows.open();
  }

  CachedRows(ResultSet2 results) throws Exception {
    this.columns = results.getColumns();
    // Every row is read into memory before the source result is closed.
    while (results.next()) {
      Object[] row = new Object[this.columns.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = results.getValue(i);
      }
      this.rows.add(row);
    }
    results.close();
  }

  ResultSet2 open() {
    return new ResultSet2() {
      // Starts before the first row, so the first next moves to index 0.
      private int position = -1;

      public boolean next() {
        return ++this.position < rows.size();
      }

      public Object getValue(int index) {
        return rows.get(this.position)[index];
      }

      public ColumnInfo2[] getColumns() {
        return columns;
      }

      public int getRowCount() {
        return rows.size();
      }

      public int getUpdateCount() {
        return -1;
      }

      public void close() {
        // Moving to the end makes any later next return false.
        this.position = rows.size();
      }
    };
  }
}
