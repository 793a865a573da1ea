package PrilaTix;

import java.util.List;

/** The leaf columns of a result, in display order. */
public interface TableModel {
  void setColumns(List<LeafColumn> columns);

  List<ColumnNode> getColumnsByName(String sourceName);

  int getTotalRows();
}
