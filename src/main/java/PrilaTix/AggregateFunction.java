/*
 * Computes the SQL aggregates over a group's non-null values, which arrive as an Object array.
 * COUNT returns the array length, and every other function returns null for an empty array. MIN
 * and MAX work on a sorted copy. SUM and AVG add the values as BigDecimal.
 */
package PrilaTix;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * COUNT, SUM, AVG, MIN or MAX over the non-null values of a group.
 */
public class AggregateFunction extends SqlFunction {
  public AggregateFunction(String name, int sqlType) {
    super(name, sqlType);
  }

  /** The function of the aggregate's name. */
  public static SqlFunction forName(String name) {
    switch (name.toUpperCase()) {
      case "COUNT":
        return new CountFunction();
      case "AVG":
        return new AggregateFunction("AVG", java.sql.Types.DOUBLE);
      default:
        // Any other name keeps its upper-cased form and reports SQL type OTHER.
        return new AggregateFunction(name.toUpperCase(), java.sql.Types.OTHER);
    }
  }

  @Override
  public Object evaluate(Object[] values) throws Exception {
    if (getName().equals("COUNT"))
      return values.length;
    if (values.length == 0)
      return null;
    Object[] sorted = values.clone();
    // Sorting with LiteralValue.compare puts the largest value last, and MAX takes it from there.
    Arrays.sort(sorted, LiteralValue::compare);
    switch (getName()) {
      case "MIN":
        return new MinFunction().evaluate(sorted);
      case "MAX":
        return sorted[sorted.length - 1];
    }
    BigDecimal sum = BigDecimal.ZERO;
    boolean integral = true;
    for (Object value : values) {
      BigDecimal n = LiteralValue.toNumber(value);
      if (n == null)
        throw new QueryException("Engine", "{0} needs numbers: [{1}].", getName(), value);
      sum = sum.add(n);
      // SUM of Integer 1 and 2 gives Long 3. If any value is a Double, it gives a double. AVG of
      // the same two values gives 1.5.
      integral &= value instanceof Integer || value instanceof Long;
    }
    if (getName().equals("AVG"))
      return sum.doubleValue() / values.length;
    return integral ? (Object) sum.longValue() : (Object) sum.doubleValue();
  }

  @Override
  public boolean isAggregate() {
    return true;
  }
}
