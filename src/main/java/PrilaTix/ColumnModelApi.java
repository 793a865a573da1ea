/*
 * Declares what a result column model offers on top of ResultModel. It resolves select columns
 * against sources and output columns, and lists all columns plus the left-pinned and right-pinned
 * ones. It pages rows by offset and limit. For each row it gives the sources, visibility,
 * formatted text, cells and cell styles keyed by leaf column.
 */
package PrilaTix;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/** A result column model: resolved columns, pinned columns, paging and the rows' sources. */
public interface ColumnModelApi extends ResultModel {
  boolean isTrackChanges();

  void resolveAll(boolean explodeWildCard, boolean qualified, List<TableRef> sources,
      Hashtable<String, ColumnInfo2> resolvables, ColumnInfo2[] outputs, int cellIndex) throws Exception;

  List<ColumnBase> getColumns();

  int getDisplayCount();

  int getOffset();

  int getLimit();

  List<ColumnBase> getLeftColumns();

  List<ColumnBase> getRightColumns();

  List<TableRef> getRowData(int rowIndex);

  void setRowData(int rowIndex, List<TableRef> sources);

  void initSorter(int start, int end) throws Exception;

  boolean isRowVisible(TableRef clause);

  ColumnListener getListener();

  String formatRow(TableRef clause) throws Exception;

  List<ParameterValue> getRowCells(TableRef clause);

  TreeMap<LeafColumn, CellStyle> getCellStyles(TableRef clause, int cellIndex) throws Exception;
}
