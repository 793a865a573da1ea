package PrilaTix;

/** AVG, COUNT, MIN, MAX or SUM: the columns below it are aggregated. */
public class AggregateNode extends ExprNode {
  public AggregateNode(FunctionCall function, QueryNode parent) {
    super(function, parent);
  }

  /**
   * Every child of an aggregate gets the AGGREGATE role, whatever it is.
   */
  @Override
  int roleOf(QueryNode child) {
    return AGGREGATE;
  }
}
