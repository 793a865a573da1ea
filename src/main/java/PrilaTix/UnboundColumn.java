package PrilaTix;

/** A column a statement names that no table of its schema has: its name and the table alias it was named with. */
class UnboundColumn extends ColumnInfo2 {
  UnboundColumn(String columnName, String tableAlias) {
    super(null, null, tableAlias, null, null, columnName, 12, "VARCHAR", 2000, 2000, 0, 10, 1, false, null, null, false, 0, true, null, null);
  }
}
