package PrilaTix;

/**
 * A field of a query result and where its value comes from.
 */
interface ResultColumn {
  /** The table the field belongs to. */
  interface Table {
    String getName();
  }

  Table getTable();

  String getColumnName();

  /** The text of the field as written in the query. */
  String getDisplayText();

  /** The value is computed by the server rather than read from a column. */
  boolean isServerEvaluated();

  boolean isOptional();

  boolean isPseudoColumn();

  boolean isServerFunction();

  boolean isServerExpression();

  boolean isComputedValue();

  boolean isDerivedValue();
}
