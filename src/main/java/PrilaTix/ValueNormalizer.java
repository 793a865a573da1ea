package PrilaTix;

import java.math.BigDecimal;

/**
 * Brings values that compare equal to one form: numbers to BigDecimal, text optionally to lower case.
 */
public class ValueNormalizer {
  private static final ValueNormalizer EXACT = new ValueNormalizer(false);
  private static final ValueNormalizer IGNORE_CASE = new ValueNormalizer(true);

  private final boolean ignoreCase;

  private ValueNormalizer(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  public static ValueNormalizer getInstance(boolean ignoreCase) {
    return ignoreCase ? IGNORE_CASE : EXACT;
  }

  public Object normalize(Object value) {
    if (value instanceof Number)
      return new BigDecimal(value.toString()).stripTrailingZeros();
    if (ignoreCase && value instanceof String)
      return ((String) value).toLowerCase();
    return value;
  }
}
