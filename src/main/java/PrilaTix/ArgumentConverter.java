package PrilaTix;

/**
 * Converts SQL function arguments; a null or unconvertible value gives the default.
 */
public class ArgumentConverter {

  public static String asString(Object value, String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }

  public static double toDouble(Object value, double defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    // A null value throws NullPointerException here and gives the default, as unparsable text
    // does.
    try {
      return Double.parseDouble(value.toString().trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public static int toInt(Object value, int defaultValue) {
    // The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2.
    return value == null ? defaultValue : (int) toDouble(value, defaultValue);
  }

  /** The date of a DateValue or of its text; null gives the default. */
  public static DateValue toDate(Object value, DateValue defaultValue) throws SqlException {
    if (value == null) {
      return defaultValue;
    }
    // A non-date value is parsed through the default, so the default must not be null then.
    return value instanceof DateValue ? (DateValue) value : defaultValue.parse(value.toString());
  }
}
