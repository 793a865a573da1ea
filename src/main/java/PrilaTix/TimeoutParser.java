/*
 * Trims and parses whole seconds; a negative value throws NumberFormatException, while zero is
 * accepted.
 */
package PrilaTix;

/** Parses the Timeout property (seconds). */
public class TimeoutParser {
  public static int parse(String value) {
    int timeout = Integer.parseInt(value.trim());
    if (timeout < 0) {
      throw new NumberFormatException(value);
    }
    return timeout;
  }
}
