/*
 * Resolver checks that throw an IllegalStateException with a given or default message when the
 * condition is false.
 */
package PrilaTix;

/** Internal consistency checks of the resolver. */
public final class Assertions {
  private Assertions() {
  }

  public static void check(boolean condition) {
    check(condition, "Internal error: a resolver check failed.");
  }

  public static void check(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }
}
