package PrilaTix;

/** A condition of WHERE, ON or HAVING; the top condition of a clause gives the clause to the nodes below it. */
public abstract class ConditionNode extends ExprNode {
  protected final JoinClause join;

  protected ConditionNode(Condition condition, QueryNode parent, JoinClause join, boolean isHaving) {
    super(condition, parent);
    this.join = join;
    // Only a top condition sets its role here, HAVING or CONDITION.
    if (parent == null) this.role = isHaving ? HAVING : CONDITION;
  }
}
