package PrilaTix;

/** The kind of a SQL scalar value. */
public enum SqlKind {
  /**
   * The parser tags number literals NUMBER, quoted literals STRING, and TRUE or FALSE as BOOLEAN.
   */
  NULL, NUMBER, STRING, BOOLEAN, DATETIME, UNKNOWN
}
