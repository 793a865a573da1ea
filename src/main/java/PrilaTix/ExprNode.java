/*
 * Ties a query node to the expression it stands for. setLeft and setRight make the same addChild
 * call, so the side is not passed on.
 */
package PrilaTix;

/** A node for an expression of the statement. */
public abstract class ExprNode extends QueryNode {
  protected final AbstractSqlExpression expr;

  protected ExprNode(AbstractSqlExpression expr, QueryNode parent) {
    super(parent);
    this.expr = expr;
  }

  public AbstractSqlExpression getExpression() {
    return expr;
  }

  public void setLeft(ExprNode left) {
    addChild(null, left);
  }

  public void setRight(ExprNode right) {
    addChild(null, right);
  }

  @Override
  public String toString() {
    return String.valueOf(expr);
  }
}
