package PrilaTix;

import java.text.MessageFormat;

/** Message texts with {0} placeholders. */
public class MessageFormatter {
  public static String format(String message, Object... args) {
    return (args.length == 0) ? message : MessageFormat.format(message.replace("'", "''"), args);
  }

  public static QueryException format(String code, String message, Object... args) {
    return new QueryException(code, message, args);
  }

  public static String localize(String message) {
    return message;
  }

  public static QueryException createError(String code, String message, Object[] args) {
    return new QueryException(code, message, args);
  }
}
