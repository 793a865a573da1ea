package PrilaTix;

/** DISTINCT(x), as in COUNT(DISTINCT x). */
public class DistinctNode extends ExprNode {
  public DistinctNode(FunctionCall function, QueryNode parent) {
    super(function, parent);
  }
}
