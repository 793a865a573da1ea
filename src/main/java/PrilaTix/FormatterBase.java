package PrilaTix;

/**
 * Base of the value formatters. A formatter overrides one of getInfo/getDescription/getDocumentation
 * and one of format/evaluate; each name answers through the overridden one.
 */
public abstract class FormatterBase implements Formatter {

  @Override
  public String getInfo() {
    return getDescription();
  }

  public String getDescription() {
    return getDocumentation();
  }

  public String getDocumentation() {
    return getInfo();
  }

  @Override
  public String format(String value, String[] params) throws QueryException {
    return evaluate(value, params);
  }

  public String evaluate(String value, String[] params) throws QueryException {
    return format(value, params);
  }
}
