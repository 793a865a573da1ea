package PrilaTix;

import java.util.List;

/**
 * A cursor over one FROM table that joins, filters, groups and pages rows; cursors are chained with setChild.
 */
public interface RowCursor extends RowSet {
  void open(PageRequest pageRequest, int offset) throws Exception;

  void setChild(RowCursor child);

  List<Row> fetch(List<Row> rows) throws Exception;

  List<Row> collectAll() throws Exception;

  Row wrapRow(Row row) throws Exception;

  RowSet asCursor();

  boolean hasNextPage(boolean first) throws Exception;

  boolean hasFetchable();

  boolean hasMore(boolean increase) throws Exception;

  void close() throws Exception;

  int getColumnCount();

  ColumnInfo[] getColumns();

  void setRecordListener(ResultSetListener listener);
}
