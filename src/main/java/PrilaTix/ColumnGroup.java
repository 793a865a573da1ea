package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** The columns of one source, in the order they were bound. */
public interface ColumnGroup {
  int getIndex();

  void setIndex(int index);

  List<ColumnNode> getColumns();

  void addColumn(ColumnNode node);

  default List<LeafColumn> getLeaves() {
    return new ArrayList<LeafColumn>(getColumns());
  }
}
