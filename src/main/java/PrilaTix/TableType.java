package PrilaTix;

/** Kind of a metadata table entry: table or view. */
public enum TableType {
  ST_TABLE, ST_VIEW
}
