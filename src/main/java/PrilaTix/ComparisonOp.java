/*
 * Maps each comparison operator to the SQL text it prints as.
 */
package PrilaTix;

/** Comparison operators with their SQL text. */
public enum ComparisonOp {
  EQUAL("="), NOT_EQUAL("<>"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="),
  LIKE("LIKE"), NOT_LIKE("NOT LIKE"), IN("IN"), NOT_IN("NOT IN"), IS_NULL("IS NULL"), IS_NOT_NULL("IS NOT NULL");

  private final String symbol;

  ComparisonOp(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }

  /**
   * True only for NOT_EQUAL, NOT_LIKE, NOT_IN and IS_NOT_NULL, the negated forms of EQUAL, LIKE,
   * IN and IS_NULL; the ordering operators are never negated.
   */
  public boolean isNegated() {
    return this == NOT_EQUAL || this == NOT_LIKE || this == NOT_IN || this == IS_NOT_NULL;
  }
}
