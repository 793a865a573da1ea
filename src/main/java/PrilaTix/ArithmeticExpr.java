package PrilaTix;

/** l op r for the arithmetic operators + - * / % and string concatenation ||. */
public class ArithmeticExpr extends AbstractCryptoState {
  private AbstractCryptoState left;
  private String op;
  private AbstractCryptoState right;

  public ArithmeticExpr(AbstractCryptoState left, String op, AbstractCryptoState right) {
    this.left = left;
    this.op = op;
    this.right = right;
  }

  public AbstractCryptoState getLeft() {
    return left;
  }

  public String getOp() {
    return op;
  }

  public AbstractCryptoState getRight() {
    return right;
  }

  @Override
  public boolean isReady() {
    return left.isReady() && right.isReady();
  }

  @Override
  public TypedValue getProvider() {
    return null;
  }

  @Override
  public Object clone() {
    return new ArithmeticExpr(left, op, right);
  }

  @Override
  protected void copyFrom(AbstractCryptoState source) {
    ArithmeticExpr s = (ArithmeticExpr) source;
    this.left = s.left;
    this.op = s.op;
    this.right = s.right;
  }

  @Override
  public String toString() {
    return "(" + left + " " + op + " " + right + ")";
  }
}
