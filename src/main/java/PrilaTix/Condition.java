package PrilaTix;

/** A condition: a boolean valued expression node. */
public abstract class Condition extends AbstractSqlExpression {
  @Override
  public TypedValue getConstantValue() {
    return null;
  }

  static boolean ready(AbstractSqlExpression e) {
    // A missing operand counts as ready.
    return e == null || e.isReady();
  }

  /** Prints an operand, in parentheses when it is an OR (or AND under NOT) that would bind wrongly. */
  static String operand(AbstractSqlExpression e, boolean andToo) {
    if (e instanceof BooleanExpr) {
      LogicalOp op = ((BooleanExpr) e).getOp();
      // OR is always parenthesized. AND is parenthesized only when andToo is set, as under NOT.
      if (op == LogicalOp.Or || (andToo && op == LogicalOp.And)) return "(" + e + ")";
    }
    // A null operand prints as "null".
    return String.valueOf(e);
  }
}
