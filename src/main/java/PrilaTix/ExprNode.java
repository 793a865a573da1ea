package PrilaTix;

/** A node for an expression of the statement. */
public abstract class ExprNode extends QueryNode {
  protected final AbstractCryptoState expr;

  protected ExprNode(AbstractCryptoState expr, QueryNode parent) {
    super(parent);
    this.expr = expr;
  }

  public AbstractCryptoState getExpression() {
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
