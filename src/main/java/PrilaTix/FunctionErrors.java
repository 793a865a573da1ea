package PrilaTix;

/**
 * Builds the errors that SQL and script functions raise.
 */
class FunctionErrors {
  /** The error to throw: source, message with {0}-style placeholders, and their arguments. */
  public static QueryException create(String source, String message, Object[] args) {
    return new QueryException(source, message, args);
  }

  /** The message in the user's language; the driver ships its messages in English only. */
  public static String localize(String message) {
    return message;
  }
}
