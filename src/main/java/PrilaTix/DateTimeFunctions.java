package PrilaTix;

/**
 * Converts SQL function arguments; a null or unconvertible value gives the default.
 */
public class DateTimeFunctions {

  public static String asString(Object value, String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }

  public static double toDouble(Object value, double defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    try {
      return Double.parseDouble(value.toString().trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public static float toFloat(Object value, float defaultValue) {
    return (float) toDouble(value, defaultValue);
  }
}
