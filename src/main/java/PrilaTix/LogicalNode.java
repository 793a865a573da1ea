package PrilaTix;

/** AND, OR or NOT of conditions. */
public class LogicalNode extends ConditionNode {
  public LogicalNode(BooleanExpr condition, QueryNode parent, JoinClause join, boolean isHaving) {
    super(condition, parent, join, isHaving);
  }
}
