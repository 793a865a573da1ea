package PrilaTix;

import java.text.MessageFormat;

/** Message texts with {0} placeholders. */
public class MessageFormatter {
  public static String format(String message, Object... args) {
    // Quotes are doubled because MessageFormat drops a lone '. Without arguments the text is
    // returned untouched.
    return (args.length == 0) ? message : MessageFormat.format(message.replace("'", "''"), args);
  }

  /** The message in the user's language; the driver ships its messages in English only. */
  public static String localize(String message) {
    return message;
  }

  /** The error to throw: source, message with {0}-style placeholders, and their arguments. */
  public static QueryException createError(String code, String message, Object... args) {
    return new QueryException(code, message, args);
  }
}
