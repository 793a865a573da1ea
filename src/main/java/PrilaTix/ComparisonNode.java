/*
 * Wraps a Comparison as a condition node. isNegated reads the flag from the held expression cast
 * to Comparison.
 */
package PrilaTix;

/** A comparison of two expressions. */
public class ComparisonNode extends ConditionNode {
  public ComparisonNode(Comparison condition, QueryNode parent, JoinClause join, boolean isHaving) {
    super(condition, parent, join, isHaving);
  }

  public boolean isNegated() {
    return ((Comparison) expr).isNegated();
  }
}
