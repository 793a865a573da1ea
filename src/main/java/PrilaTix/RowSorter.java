package PrilaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Finds the row of a source among the rows shown (start to end) and lays out its cells by the model's columns. */
public class RowSorter {
  private final HashMap<Integer, List<TableRef>> rowData;
  private final List<ColumnBase> columns;
  private final int start;
  private final int end;

  public RowSorter(HashMap<Integer, List<TableRef>> rowData, List<ColumnBase> columns, int start, int end, int totalRows) {
    this.rowData = rowData;
    this.columns = columns;
    this.start = start;
    // The end is clipped to the total. With start 0, end 50 and 30 rows, rows 0 to 29 are visible.
    this.end = Math.min(end, totalRows);
  }

  /**
   * The rows are scanned in HashMap order. A source found in several rows gives whichever row
   * comes first, and a missing source gives -1.
   */
  private int rowOf(TableRef source) {
    for (Map.Entry<Integer, List<TableRef>> row : rowData.entrySet())
      if (row.getValue().contains(source)) return row.getKey();
    return -1;
  }

  public boolean isVisible(TableRef source) {
    int row = rowOf(source);
    // The end is exclusive. A source in no row (-1) is visible only when start is negative.
    return row >= start && row < end;
  }

  /** The row's cells as name=source pairs. */
  public String format(TableRef source) {
    StringBuilder sb = new StringBuilder();
    for (ParameterValue cell : cells(source))
      sb.append(sb.length() == 0 ? "" : ", ").append(cell.getName()).append('=').append(cell.getValue());
    return sb.toString();
  }

  /** One cell per leaf column of the row's sources: the column's name and its source. */
  public List<ParameterValue> cells(TableRef source) {
    List<ParameterValue> cells = new ArrayList<ParameterValue>();
    // An unknown source looks up row -1. With no such key, sources is null and no cells are
    // returned.
    List<TableRef> sources = rowData.get(rowOf(source));
    for (LeafColumn leaf : leaves())
      if (sources != null && sources.contains(leaf.getSource()))
        cells.add(new ParameterValue(leaf.getColumnName(), leaf.getSource().getName()));
    return cells;
  }

  /** The styles of the row's cells from a cell index on, by cell. */
  public TreeMap<LeafColumn, CellStyle> styles(TableRef source, int cellIndex) {
    // Leaves are keyed by cell index, so two leaves with the same index share one entry, and the
    // later style replaces the earlier.
    TreeMap<LeafColumn, CellStyle> styles = new TreeMap<LeafColumn, CellStyle>((a, b) -> a.getCellIndex() - b.getCellIndex());
    if (isVisible(source))
      for (LeafColumn leaf : leaves())
        if (leaf.getCellIndex() >= cellIndex) styles.put(leaf, new CellStyle(leaf.getCellIndex(), leaf.isLeftPinned() || leaf.isRightPinned()));
    return styles;
  }

  private List<LeafColumn> leaves() {
    List<LeafColumn> leaves = new ArrayList<LeafColumn>();
    for (ColumnBase column : columns)
      if (column instanceof LeafColumn) leaves.add((LeafColumn) column);
    return leaves;
  }
}
