package PrilaTix;

/** A column bound to the column it reads. */
public class ColumnExpression {
  public String name;
  public int type;
  private final ColumnInfo2 column;

  public ColumnExpression(ColumnInfo2 column) {
    this.column = column;
    this.name = column.getColumnName();
    this.type = column.getDataType();
  }

  public ColumnInfo2 getColumnInfo() {
    return column;
  }
}
