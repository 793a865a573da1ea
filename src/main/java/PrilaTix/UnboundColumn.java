package PrilaTix;

/** A column a statement names that no table of its schema has: its name and the table alias it was named with. */
class UnboundColumn extends ColumnInfo2 {
  UnboundColumn(String columnName, String tableAlias) {
    super(null, null, tableAlias, null, null, columnName, java.sql.Types.VARCHAR, "VARCHAR", 2000, 2000, 0, 10, java.sql.DatabaseMetaData.columnNullable, false, null, null, false, 0, true, null, null);
  }
}
