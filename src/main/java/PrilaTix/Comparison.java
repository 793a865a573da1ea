package PrilaTix;

/** l op r; IS [NOT] NULL has no right side; [NOT] IN has an InListExpr on the right. */
public class Comparison extends Condition {
  private AbstractCryptoState left;
  private ComparisonOp op;
  private AbstractCryptoState right;

  public Comparison(AbstractCryptoState left, ComparisonOp op, AbstractCryptoState right) {
    this.left = left;
    this.op = op;
    this.right = right;
  }

  public AbstractCryptoState getLeft() {
    return left;
  }

  public ComparisonOp getOp() {
    return op;
  }

  public AbstractCryptoState getRight() {
    return right;
  }

  public boolean isNegated() {
    return op.isNegated();
  }

  @Override
  public boolean isReady() {
    return ready(left) && ready(right);
  }

  @Override
  protected void copyFrom(AbstractCryptoState source) {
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
    return right == null ? left + " " + op.getSymbol() : left + " " + op.getSymbol() + " " + right;
  }
}
