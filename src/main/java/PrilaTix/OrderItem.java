package PrilaTix;

/** An ORDER BY item: an expression (a column, an alias or an ordinal) and its direction. */
public class OrderItem {
  private final AbstractCryptoState expression;
  private final boolean descending;

  public OrderItem(AbstractCryptoState expression, boolean descending) {
    this.expression = expression;
    this.descending = descending;
  }

  public AbstractCryptoState getExpression() {
    return expression;
  }

  public boolean isDescending() {
    return descending;
  }

  @Override
  public String toString() {
    return expression + (descending ? " DESC" : "");
  }
}
