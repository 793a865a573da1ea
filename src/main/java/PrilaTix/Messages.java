package PrilaTix;

import java.text.MessageFormat;

/** Formats the driver's messages: {0}-style placeholders filled from the arguments. */
public class Messages {
  public static String format(String pattern, Object... args) {
    return MessageFormat.format(pattern.replace("'", "''"), args);
  }
}
