/*
 * AND, OR or NOT node of the condition tree, ready once its operands are, printed with AND and NOT
 * sides passed through operand.
 */
package PrilaTix;

/** l AND r, l OR r, or NOT r (left is null). */
public class BooleanExpr extends Condition {
  private AbstractSqlExpression left;
  private LogicalOp op;
  private AbstractSqlExpression right;

  public BooleanExpr(AbstractSqlExpression left, LogicalOp op, AbstractSqlExpression right) {
    this.left = left;
    this.op = op;
    this.right = right;
  }

  public AbstractSqlExpression getLeft() {
    return left;
  }

  public LogicalOp getOp() {
    return op;
  }

  public AbstractSqlExpression getRight() {
    return right;
  }

  @Override
  public boolean isReady() {
    return ready(left) && ready(right);
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    BooleanExpr s = (BooleanExpr) source;
    this.left = s.left;
    this.op = s.op;
    this.right = s.right;
  }

  @Override
  public Object clone() {
    // The copy shares the operand objects with this node.
    BooleanExpr c = new BooleanExpr(left, op, right);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    // NOT has only a right operand, so left is never printed here.
    if (op == LogicalOp.Not) return "NOT " + operand(right, true);
    // OR prints both sides as they are, without going through operand.
    if (op == LogicalOp.Or) return left + " OR " + right;
    return operand(left, false) + " AND " + operand(right, false);
  }
}
