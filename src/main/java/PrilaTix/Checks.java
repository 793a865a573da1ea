/*
 * General internal checks that throw an IllegalStateException when the condition is false.
 */
package PrilaTix;

/**
 * Internal consistency checks.
 */
public class Checks {
  public static void check(boolean condition) {
    check(condition, "Internal check failed.");
  }

  public static void check(boolean condition, String message) {
    if (!condition)
      throw new IllegalStateException(message);
  }
}
