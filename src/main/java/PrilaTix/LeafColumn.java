package PrilaTix;

/** A column of the model bound to a cell of the source row. */
public interface LeafColumn extends ColumnBase {
  TableRef getSource();

  String getColumnName();

  int getRowIndex();

  int getCellIndex();

  LeafColumn cloneAt(int rowIndex, int cellIndex);

  void setBinding(int cellIndex, ColumnInfo2 column);

  boolean isOptional();
}
