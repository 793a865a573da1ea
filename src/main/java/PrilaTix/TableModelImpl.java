/*
 * Holds a result's leaf columns and answers lookups over them: setColumns replaces the list,
 * getColumnsByName filters it by source name, and getTotalRows asks the model context for the
 * count.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** The table model of a ColumnModel. */
public class TableModelImpl implements TableModel {
  private final List<ParameterValue> parameters;
  private final ModelContext context;
  private List<LeafColumn> columns = new ArrayList<LeafColumn>();

  public TableModelImpl(List<ParameterValue> parameters, ModelContext context) {
    this.parameters = parameters;
    this.context = context;
  }

  @Override
  public void setColumns(List<LeafColumn> columns) {
    // Keeps the caller's list itself, not a copy.
    this.columns = columns;
  }

  /** The statement's columns of a source, known by its name or alias. */
  @Override
  public List<ColumnNode> getColumnsByName(String sourceName) {
    // Only ColumnNode columns that have a source count; names are compared ignoring case, and no
    // match gives an empty list.
    List<ColumnNode> found = new ArrayList<ColumnNode>();
    for (LeafColumn column : columns)
      if (column instanceof ColumnNode && column.getSource() != null
          && StringUtil.equalsIgnoreCase(column.getSource().getName(), sourceName))
        found.add((ColumnNode) column);
    return found;
  }

  @Override
  public int getTotalRows() {
    // With no context the count is 0.
    return context == null ? 0 : context.getTotalRows();
  }
}
