package PrilaTix;

/** The key columns and the columns that reference another table's column. */
public class ColumnReferences extends TableMetadata {
  public ColumnReferences(ColumnInfo2[] columns) {
    super(columns);
  }
}
