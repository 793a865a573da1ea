package PrilaTix;

/**
 * An RSB script value formatter, used as [attr | name(params)].
 */
public interface Formatter {
  /** The formatter's <rsb:info> self-description. */
  String getInfo();

  /** Formats an attribute value with the formatter's parameters. */
  String format(String value, String[] params) throws QueryException;
}
