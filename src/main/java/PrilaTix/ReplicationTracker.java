package PrilaTix;

import java.sql.Savepoint;

/** Caches the rows of a query one by one inside a transaction of the cache, to roll back to on failure. */
public class ReplicationTracker {
  public boolean active;
  public boolean hasSavepoint;
  public Savepoint savepoint;
  private final CacheConnection cache;

  public ReplicationTracker(CacheConnection cache, ColumnInfo2[] columns, StatementRequest request) {
    this.cache = cache;
  }

  public void initialize(StatementRequest request) throws Exception {
    this.cache.getConnection().setAutoCommit(false);
    this.savepoint = this.cache.getConnection().setSavepoint();
    this.hasSavepoint = true;
    this.active = true;
  }

  /** Merges the current row into the cache and moves to the next one. */
  public boolean processRow(ResultSet2 results, boolean merge) throws Exception {
    if (merge) {
      this.cache.mergeRow(results);
    } else {
      this.cache.insertRow(results);
    }
    return results.next();
  }

  public void rollback() throws Exception {
    this.cache.getConnection().rollback();
  }

  public void rollbackTo(Savepoint point) throws Exception {
    this.cache.getConnection().rollback(point);
  }

  public void finish(boolean keepOpen) throws Exception {
    this.cache.getConnection().commit();
    this.active = false;
    if (!keepOpen) {
      close();
    }
  }

  public void close() throws Exception {
    this.active = false;
    this.cache.getConnection().setAutoCommit(true);
  }
}
