/*
 * Pairs a join type with a target table and an optional ON condition, and renders them as SQL text
 * followed by whatever the target chains next.
 */
package PrilaTix;

/** A JOIN of a target table with its ON condition. */
public class JoinClause implements SelectItem {
  private final JoinType type;
  private final TableRef target;
  private final Condition condition;

  public JoinClause(JoinType type, TableRef target, Condition condition) {
    this.type = type;
    this.target = target;
    this.condition = condition;
  }

  public JoinType getType() {
    return type;
  }

  public TableRef getTarget() {
    return target;
  }

  public FromClause getTable() {
    // Returns the target itself when it is already a FromClause; otherwise it builds a new wrapper
    // on each call.
    return target instanceof FromClause ? (FromClause) target : new FromClause(target);
  }

  public Condition getCondition() {
    return condition;
  }

  @Override
  public TableRef getFrom() {
    return target;
  }

  @Override
  public String toString() {
    // E.g. LEFT with a condition gives "LEFT JOIN t ON cond", while NONE gives just "JOIN t".
    return (type == JoinType.NONE ? "" : type + " ") + "JOIN " + target.toRefString()
        + (condition == null ? "" : " ON " + condition) + (target.getNext() == null ? "" : " " + target.getNext());
  }
}
