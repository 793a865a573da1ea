package PrilaTix;

import java.util.List;
import java.util.TreeMap;

/** What a resolver fills: the bound columns per source, and the statement's paging. */
public interface ResultModel {
  void setTrackChanges(boolean trackChanges);

  void initModel(List<ParameterValue> parameters, ModelContext context, ColumnListener listener);

  TableModel getModel();

  void setSections(TreeMap<String, ColumnGroup> sections, boolean pinned);

  void setLimit(int limit);

  void setOffset(int offset);
}
