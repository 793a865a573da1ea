/*
 * Binary arithmetic or concatenation node, holding both operand expressions and the operator text;
 * it never reports a constant value, even when both sides have one.
 */
package PrilaTix;

/** l op r for the arithmetic operators + - * / % and string concatenation ||. */
public class ArithmeticExpr extends AbstractSqlExpression {
  private AbstractSqlExpression left;
  private String op;
  private AbstractSqlExpression right;

  public ArithmeticExpr(AbstractSqlExpression left, String op, AbstractSqlExpression right) {
    this.left = left;
    this.op = op;
    this.right = right;
  }

  public AbstractSqlExpression getLeft() {
    return left;
  }

  public String getOp() {
    return op;
  }

  public AbstractSqlExpression getRight() {
    return right;
  }

  @Override
  public boolean isReady() {
    // Ready only once both operands are ready.
    return left.isReady() && right.isReady();
  }

  @Override
  public TypedValue getConstantValue() {
    return null;
  }

  @Override
  public Object clone() {
    // The copy shares the operand objects with this node rather than cloning them.
    return new ArithmeticExpr(left, op, right);
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    ArithmeticExpr s = (ArithmeticExpr) source;
    this.left = s.left;
    this.op = s.op;
    this.right = s.right;
  }

  @Override
  public String toString() {
    // Always parenthesized so nesting keeps its grouping: (a + b) as the left side of * with c
    // prints as ((a + b) * c).
    return "(" + left + " " + op + " " + right + ")";
  }
}
