/*
 * Binary condition node that keeps its two operands and operator as given. Readiness, copying and
 * printing all work on these three fields, and a null right side stands for an operator without a
 * right operand.
 */
package PrilaTix;

/** l op r; IS [NOT] NULL has no right side; [NOT] IN has an InListExpr on the right. */
public class Comparison extends Condition {
  private AbstractSqlExpression left;
  private ComparisonOp op;
  private AbstractSqlExpression right;

  public Comparison(AbstractSqlExpression left, ComparisonOp op, AbstractSqlExpression right) {
    this.left = left;
    this.op = op;
    this.right = right;
  }

  public AbstractSqlExpression getLeft() {
    return left;
  }

  public ComparisonOp getOp() {
    return op;
  }

  public AbstractSqlExpression getRight() {
    return right;
  }

  public boolean isNegated() {
    return op.isNegated();
  }

  @Override
  public boolean isReady() {
    // A missing right side counts as ready, so IS NULL depends only on the left operand.
    return ready(left) && ready(right);
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    Comparison s = (Comparison) source;
    this.left = s.left;
    this.op = s.op;
    this.right = s.right;
  }

  @Override
  public Object clone() {
    Comparison c = new Comparison(left, op, right);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    // Without a right side only the left operand and the operator symbol are printed.
    return right == null ? left + " " + op.getSymbol() : left + " " + op.getSymbol() + " " + right;
  }
}
