package PrilaTix;

/**
 * The kind of a SQL value.
 */
public enum ValueType {
  NULL, NUMBER, STRING, BOOLEAN, DATETIME, UNKNOWN
}
