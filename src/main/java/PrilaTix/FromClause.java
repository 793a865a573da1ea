package PrilaTix;

/** A table reference in a FROM list; its joined tables follow through getNext(). */
public class FromClause extends TableRef {
  /**
   * Starts null, and only setWhere changes it.
   */
  private Condition where;

  public FromClause(String table) {
    super(table);
  }

  public FromClause(TableRef t) {
    super(t);
  }

  public FromClause getJoinedTable() {
    // Null when no table is joined after this one.
    return next == null ? null : next.getTable();
  }

  /** The conditions the read of this table applies (the planner's table of one cursor), or null. */
  public Condition getWhere() {
    return where;
  }

  public void setWhere(Condition where) {
    this.where = where;
  }
}
