/*
 * Wraps an EXISTS condition as a condition node, passing all four arguments straight on.
 */
package PrilaTix;

/** EXISTS (subquery). */
public class ParenNode extends ConditionNode {
  public ParenNode(ExistsExpr condition, QueryNode parent, JoinClause join, boolean isHaving) {
    super(condition, parent, join, isHaving);
  }
}
