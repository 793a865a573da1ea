package PrilaTix;

/** An ORDER BY item: an expression (a column, an alias or an ordinal) and its direction. */
public class OrderItem {
  private final AbstractSqlExpression expression;
  private final boolean descending;

  public OrderItem(AbstractSqlExpression expression, boolean descending) {
    this.expression = expression;
    this.descending = descending;
  }

  public AbstractSqlExpression getExpression() {
    return expression;
  }

  public boolean isDescending() {
    return descending;
  }

  @Override
  public String toString() {
    // Ascending is the default, so only DESC is written after the expression.
    return expression + (descending ? " DESC" : "");
  }
}
