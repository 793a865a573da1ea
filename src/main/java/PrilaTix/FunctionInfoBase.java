package PrilaTix;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Base of the SqlString script functions. As a formatter, [attr | f(p...)] evaluates f(attr, p...).
 * A function that does not evaluate arguments of its own gives the current date-time
 * (the SYSDATETIME/GETDATE family).
 */
public abstract class FunctionInfoBase implements StringFunction {

  private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  @Override
  public String evaluate(String[] args) throws QueryException {
    return LocalDateTime.now().format(DATETIME);
  }

  public String format(String value, String[] params) throws QueryException {
    String[] args = new String[params.length + 1];
    args[0] = value;
    System.arraycopy(params, 0, args, 1, params.length);
    return evaluate(args);
  }
}
