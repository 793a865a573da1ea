/*
 * Holds the values of an IN list. It is ready only when every value is ready, never folds to a
 * constant, and prints as a parenthesized, comma-separated list.
 */
package PrilaTix;

/** The value list (a, b, ...) of an IN comparison. */
public class InListExpr extends AbstractSqlExpression {
  private AbstractSqlExpression[] values;

  public InListExpr(AbstractSqlExpression[] values) {
    this.values = values;
  }

  public AbstractSqlExpression[] getValues() {
    return values;
  }

  @Override
  public boolean isReady() {
    for (AbstractSqlExpression v : values)
      if (!v.isReady()) return false;
    return true;
  }

  @Override
  public TypedValue getConstantValue() {
    // An IN list has no single value, so it never reports a constant.
    return null;
  }

  @Override
  public Object clone() {
    // Cloning copies the array but not its elements, so the copy shares the value expressions.
    return new InListExpr(values.clone());
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    this.values = ((InListExpr) source).values.clone();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < values.length; i++)
      sb.append(i > 0 ? ", " : "").append(values[i]);
    return sb.append(")").toString();
  }
}
