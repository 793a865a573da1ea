package PrilaTix;

import java.util.Vector;

/**
 * A cache statement: CACHE t [ALTER SCHEMA|KEEP SCHEMA] [SCHEMA ONLY] [DROP EXISTING] [WITH TRUNCATE] SELECT ...,
 * CACHE t GETDELETED FROM s [WHERE ...], REPLICATE t [SELECT ...] and CHECKCACHE t [AGAINST s] [WITH REPAIR]
 * [START 'date' END 'date']; CACHE t ... TRANSACTION id SELECT ... writes in the cache transaction id, opened and ended by
 * CACHE BEGIN|COMMIT|ROLLBACK TRANSACTION [id]. The first table of the statement is the cache table t.
 */
public class CacheStatement extends StatementNode {
  /**
   * kind is final and set only by the constructor, which is why clone passes it to the new object
   * instead of copyFrom copying it.
   */
  final SqlCommandType kind;
  SelectQuery select;
  String schemaMode;
  boolean schemaOnly;
  boolean dropExisting;
  boolean truncate;
  boolean getDeleted;
  boolean repair;
  TableRef against;
  String startDate;
  String endDate;
  /**
   * Null means there was no EXCLUDE clause; an empty but non-null vector still prints EXCLUDE ().
   */
  Vector<String> excludedColumns;
  String transaction;
  String transactionId;

  public CacheStatement(SqlCommandType kind, SourceInfo location) {
    super(location);
    this.kind = kind;
  }

  public SqlCommandType getKind() {
    return kind;
  }

  /** The SELECT (or GETDELETED FROM ... WHERE) that fills the cache table, null when there is none. */
  public SelectQuery getSelect() {
    return select;
  }

  /** ALTER SCHEMA or KEEP SCHEMA, null when not given. */
  public String getSchemaMode() {
    return schemaMode;
  }

  public boolean isSchemaOnly() {
    return schemaOnly;
  }

  public boolean isDropExisting() {
    return dropExisting;
  }

  public boolean isTruncate() {
    return truncate;
  }

  public boolean isGetDeleted() {
    return getDeleted;
  }

  public boolean isRepair() {
    return repair;
  }

  /** CHECKCACHE's source table (AGAINST), or null. */
  public TableRef getAgainst() {
    return against;
  }

  public String getStartDate() {
    return startDate;
  }

  public String getEndDate() {
    return endDate;
  }

  /** The columns named by EXCLUDE (a, b), empty when none. */
  public Vector<String> getExcludedColumns() {
    // The empty vector given for null is a new one on each call, so adding to it records nothing
    // on the statement.
    return excludedColumns == null ? new Vector<String>() : excludedColumns;
  }

  /** BEGIN, COMMIT or ROLLBACK of a cache transaction, null for none. */
  public String getTransaction() {
    return transaction;
  }

  public String getTransactionId() {
    return transactionId;
  }

  /** The select is SELECT *. */
  public boolean hasAll() {
    // False without a select; true if any listed column is AllColumns, so SELECT a, * counts too.
    if (select == null) return false;
    for (ColumnRef c : select.getColumns())
      if (c instanceof AllColumns) return true;
    return false;
  }

  /** The select limits its rows. */
  public boolean hasTop() {
    // A negative limit means none, so a limit of 0 still counts as TOP.
    return select != null && select.getLimit() >= 0;
  }

  @Override
  protected void copyFrom(StatementNode source) {
    super.copyFrom(source);
    // Only the select is cloned; against and the excluded column vector are shared with the
    // source, so changing them in place affects both statements.
    CacheStatement s = (CacheStatement) source;
    this.select = s.select == null ? null : (SelectQuery) s.select.clone();
    this.schemaMode = s.schemaMode;
    this.schemaOnly = s.schemaOnly;
    this.dropExisting = s.dropExisting;
    this.truncate = s.truncate;
    this.getDeleted = s.getDeleted;
    this.repair = s.repair;
    this.against = s.against;
    this.startDate = s.startDate;
    this.endDate = s.endDate;
    this.excludedColumns = s.excludedColumns;
    this.transaction = s.transaction;
    this.transactionId = s.transactionId;
  }

  @Override
  public Object clone() {
    CacheStatement c = new CacheStatement(kind, location);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    // A transaction statement prints only its CACHE BEGIN|COMMIT|ROLLBACK TRANSACTION form and
    // ignores every other field.
    if (transaction != null) return "CACHE " + transaction + " TRANSACTION" + (transactionId == null ? "" : " " + SqlText.name(transactionId));
    // The options follow the table in a fixed order: AGAINST, repair, dates, schema mode, flags,
    // TRANSACTION, EXCLUDE, then the select.
    StringBuilder sb = new StringBuilder(kind.toString()).append(' ').append(getFrom().toRefString());
    if (against != null) sb.append(" AGAINST ").append(against.toRefString());
    if (repair) sb.append(" WITH REPAIR");
    if (startDate != null) sb.append(" START ").append(SqlText.string(startDate));
    if (endDate != null) sb.append(" END ").append(SqlText.string(endDate));
    if (schemaMode != null) sb.append(' ').append(schemaMode);
    if (schemaOnly) sb.append(" SCHEMA ONLY");
    if (dropExisting) sb.append(" DROP EXISTING");
    if (truncate) sb.append(" WITH TRUNCATE");
    if (transactionId != null) sb.append(" TRANSACTION ").append(SqlText.name(transactionId));
    if (excludedColumns != null) {
      sb.append(" EXCLUDE (");
      for (int i = 0; i < excludedColumns.size(); i++)
        sb.append(i > 0 ? ", " : "").append(SqlText.name(excludedColumns.get(i)));
      sb.append(')');
    }
    // GETDELETED prints the select's source table and WHERE in place of the select, so select must
    // be set whenever getDeleted is.
    if (getDeleted) {
      sb.append(" GETDELETED FROM ").append(select.getFrom().toRefString());
      if (select.getWhere() != null) sb.append(" WHERE ").append(select.getWhere());
    } else if (select != null) {
      sb.append(' ').append(select);
    }
    return sb.toString();
  }
}
