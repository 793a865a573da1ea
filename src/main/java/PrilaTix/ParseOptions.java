package PrilaTix;

/** Options of the SQL parser. */
public class ParseOptions {
  public static final ParseOptions DEFAULT = new ParseOptions(true);

  /** Whether "text" is a quoted identifier (true) or a string literal (false). */
  final boolean quotedIdentifiers;

  public ParseOptions(boolean quotedIdentifiers) {
    this.quotedIdentifiers = quotedIdentifiers;
  }
}
