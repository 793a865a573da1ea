/*
 * Wraps a subquery expression. isReady always reports true, and clones share the same inner
 * expression reference with the original.
 */
package PrilaTix;

/** EXISTS (subquery). */
public class ExistsExpr extends Condition {
  private ValueExpression inner;

  public ExistsExpr(ValueExpression inner) {
    this.inner = inner;
  }

  public ValueExpression getInner() {
    return inner;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    // Copies the reference only, so changes to the inner expression show in every clone.
    this.inner = ((ExistsExpr) source).inner;
  }

  @Override
  public Object clone() {
    ExistsExpr c = new ExistsExpr(inner);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    return "EXISTS " + inner;
  }
}
