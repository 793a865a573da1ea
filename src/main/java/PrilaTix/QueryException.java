package PrilaTix;

import java.text.MessageFormat;

/**
 * A driver error: a category (the source of the error) and a message, whose
 * {0}-style placeholders are filled from the arguments.
 */
public class QueryException extends Exception {
  private final String code;

  public QueryException(String code, String message, Object... args) {
    super(args.length == 0 ? message : MessageFormat.format(message.replace("'", "''"), args));
    this.code = code;
  }

  public String getCode() {
    return this.code;
  }
}
