package PrilaTix;

/** Errors with a code and a message of {n} placeholders. */
public class MessageFormatter {
  public static QueryException format(String code, String message, Object... args) {
    return new QueryException(code, message, args);
  }
}
