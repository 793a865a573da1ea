/*
 * Evaluates one SQL operator over the values its operands have already computed for a row. compute
 * first handles the logical, null-test, IN and LIKE forms, which deal with NULL operands
 * themselves; every other operator is NULL-checked once, then compared or passed to arithmetic.
 * arithmetic works in BigDecimal and returns a long only when both inputs are Java integer types.
 */
package PrilaTix;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * A logical, comparison or arithmetic operator; IN takes the value first and then the list. A comparison with NULL
 * is not TRUE.
 */
public class OperatorExpression extends Operand {
  private final String op;

  public OperatorExpression(String op, String alias, Operand... operands) {
    super(alias, operands);
    // Upper-casing lets "and" or "is not null" match the switch cases; a null op throws here.
    this.op = op.toUpperCase();
  }

  @Override
  protected Value compute(Row row, Value[] args) throws Exception {
    switch (op) {
      case "AND":
        // isTrue accepts only a value equal to BooleanValue.TRUE, so NULL or any non-boolean value
        // counts as false.
        return BooleanValue.of(isTrue(args[0]) && isTrue(args[1]));
      case "OR":
        return BooleanValue.of(isTrue(args[0]) || isTrue(args[1]));
      case "NOT":
        return BooleanValue.of(!isTrue(args[0]));
      case "IS NULL":
        return BooleanValue.of(args[0].isNull());
      case "IS NOT NULL":
        return BooleanValue.of(!args[0].isNull());
      case "IN":
      case "NOT IN":
        // args[0] is the tested value and args[1..] the list, and a NULL on either side never
        // matches; for 5 IN (1, 5) the match at i=2 returns TRUE, while NOT IN returns FALSE
        // there.
        for (int i = 1; i < args.length; i++)
          if (!args[0].isNull() && !args[i].isNull() && args[0].compareTo(args[i]) == 0)
            return BooleanValue.of(op.equals("IN"));
        // Without a match IN gives FALSE, and NOT IN gives TRUE unless the tested value is NULL.
        return BooleanValue.of(op.equals("NOT IN") && !args[0].isNull());
      case "LIKE":
      case "NOT LIKE":
        if (args[0].isNull() || args[1].isNull())
          return BooleanValue.FALSE;
        // Pattern.quote wraps the whole pattern as one literal, and each % or _ closes the quote,
        // inserts .* or . and reopens it: "a%b" becomes \Qa\E.*\Qb\E.
        String regex = Pattern.quote(args[1].getValue().toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        // matches() requires the whole text to fit; DOTALL lets % and _ cover line breaks.
        boolean like = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(args[0].getValue().toString()).matches();
        return BooleanValue.of(like == op.equals("LIKE"));
      case "NEG":
        return args[0].isNull() ? NullValue.INSTANCE : arithmetic("-", new LiteralValue(0), args[0]);
    }
    // The string test picks the arithmetic operators and "||", which give NULL on a NULL operand;
    // comparisons give FALSE.
    if (args[0].isNull() || args[1].isNull())
      return op.length() <= 2 && "+-*/%||".contains(op) ? NullValue.INSTANCE : BooleanValue.FALSE;
    int c;
    switch (op) {
      case "=":
        return BooleanValue.of(args[0].compareTo(args[1]) == 0);
      case "<>":
      case "!=":
        return BooleanValue.of(args[0].compareTo(args[1]) != 0);
      case "<":
        return BooleanValue.of(args[0].compareTo(args[1]) < 0);
      case "<=":
        return BooleanValue.of(args[0].compareTo(args[1]) <= 0);
      case ">":
        return BooleanValue.of(args[0].compareTo(args[1]) > 0);
      case ">=":
        return BooleanValue.of(args[0].compareTo(args[1]) >= 0);
      case "||":
        return new LiteralValue(args[0].getValue().toString() + args[1].getValue());
      default:
        // Unknown operators also land here, and arithmetic rejects them.
        return arithmetic(op, args[0], args[1]);
    }
  }

  private static boolean isTrue(Value v) {
    return BooleanValue.TRUE.equals(v);
  }

  private static Value arithmetic(String op, Value a, Value b) throws QueryException {
    BigDecimal x = LiteralValue.toNumber(a.getValue()), y = LiteralValue.toNumber(b.getValue());
    if (x == null || y == null)
      throw new QueryException("Engine", "The operator {0} needs numbers.", op);
    // Integer operands divide with truncation toward zero, so 7 / 2 gives 3, while 7.0 / 2 gives
    // 3.5 from a 15-digit HALF_EVEN division.
    boolean integral = isIntegral(a.getValue()) && isIntegral(b.getValue());
    BigDecimal r;
    switch (op) {
      case "+": r = x.add(y); break;
      case "-": r = x.subtract(y); break;
      case "*": r = x.multiply(y); break;
      case "/":
      case "%":
        if (y.signum() == 0)
          throw new QueryException("Engine", "Division by zero.");
        r = op.equals("%") ? x.remainder(y) : integral ? x.divide(y, 0, RoundingMode.DOWN) : x.divide(y, 15, RoundingMode.HALF_EVEN);
        break;
      default:
        throw new QueryException("Engine", "Unknown operator {0}.", op);
    }
    return new LiteralValue(integral ? (Object) r.longValue() : (Object) r.doubleValue());
  }

  private static boolean isIntegral(Object o) {
    return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
  }

  @Override
  protected int getSqlType() {
    // Arithmetic reports DOUBLE, "||" VARCHAR, and everything else BOOLEAN.
    return "+-*/%".contains(op) || op.equals("NEG") ? java.sql.Types.DOUBLE : op.equals("||") ? java.sql.Types.VARCHAR : java.sql.Types.BOOLEAN;
  }
}
