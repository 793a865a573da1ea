/*
 * Holds the pieces of a parsed CACHE statement as plain fields behind read-only getters. Every
 * field but replicateIndividualRecords is package-private, so only code in this package fills them
 * in.
 */
package PrilaTix;

/** A parsed CACHE statement: the cache table, the query to cache, transaction commands and options. */
public class StatementRequest {
  /**
   * The only public field and the only one without a getter, so callers read and write it
   * directly.
   */
  public boolean replicateIndividualRecords;
  boolean beginTransaction;
  boolean commit;
  boolean rollback;
  String transactionId;
  String alias;
  TableRef table;
  QueryStatement query;
  boolean batchMode;
  boolean readFromCache;
  boolean writeToCache;
  boolean alwaysFull;
  boolean neverFull;
  boolean fullForced;
  boolean continueOnFailure;

  public boolean isBeginTransaction() {
    return this.beginTransaction;
  }

  public boolean isCommit() {
    return this.commit;
  }

  public boolean isRollback() {
    return this.rollback;
  }

  public String getTransactionId() {
    return this.transactionId;
  }

  /**
   * Defers to StringUtil.isEmpty, so an alias that function treats as empty counts as no alias,
   * while getAlias still returns it as stored.
   */
  public boolean hasAlias() {
    return !StringUtil.isEmpty(this.alias);
  }

  public String getAlias() {
    return this.alias;
  }

  public TableRef getTable() {
    return this.table;
  }

  public QueryStatement getQuery() {
    return this.query;
  }

  public boolean isBatchMode() {
    return this.batchMode;
  }

  public boolean isReadFromCache() {
    return this.readFromCache;
  }

  public boolean isWriteToCache() {
    return this.writeToCache;
  }

  public boolean isAlwaysFull() {
    return this.alwaysFull;
  }

  public boolean isNeverFull() {
    return this.neverFull;
  }

  public boolean isFullForced() {
    return this.fullForced;
  }

  public boolean isContinueOnFailure() {
    return this.continueOnFailure;
  }
}
