package PrilaTix;

/** How identifiers are quoted in SQL text: a format with %s for the name, e.g. "[%s]". */
public class IdentifierQuote {
  public static final IdentifierQuote DEFAULT = new IdentifierQuote("[%s]", "@", true, false, true, false, false);

  private final String format;
  private final boolean splitIdentifier;

  public IdentifierQuote(String format, String catalogPrefix, boolean splitIdentifier, boolean unused1,
      boolean outputStringLiteralEscaping, boolean unused2, boolean unused3) {
    this.format = format;
    this.splitIdentifier = splitIdentifier;
  }

  /** The name quoted; with splitIdentifier, each dot-separated part is quoted alone. */
  public String quote(String name) {
    if (!this.splitIdentifier) {
      return String.format(this.format, name);
    }
    StringBuilder sb = new StringBuilder();
    for (String part : name.split("\\.")) {
      if (sb.length() > 0) {
        sb.append('.');
      }
      sb.append(String.format(this.format, part));
    }
    return sb.toString();
  }
}
