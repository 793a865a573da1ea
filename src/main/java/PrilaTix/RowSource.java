package PrilaTix;

import java.util.List;

/**
 * The rows of one FROM table, read in order by a join cursor.
 */
public class RowSource {
  private final ColumnInfo[] columns;
  private final List<Object[]> rows;
  private int position;
  private ResultSetListener listener;

  public RowSource(ColumnInfo[] columns, List<Object[]> rows) {
    this.columns = columns;
    this.rows = rows;
  }

  /** The rows of a session's result for a table, read to the end. */
  public static RowSource of(ResultSet2 result, String table) throws Exception {
    ColumnInfo2[] info = result.getColumns();
    ColumnInfo[] columns = new ColumnInfo[info.length];
    for (int i = 0; i < info.length; i++)
      columns[i] = new ColumnInfo(info[i].getColumnName(), null, table, info[i].getDataType());
    List<Object[]> rows = new java.util.ArrayList<Object[]>();
    while (result.next()) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < values.length; i++)
        values[i] = result.getValue(i);
      rows.add(values);
    }
    result.close();
    return new RowSource(columns, rows);
  }

  public ColumnInfo[] getColumns() {
    return columns;
  }

  public List<Object[]> rows() {
    return rows;
  }

  /** The next row's values, or null after the last. */
  Object[] next() throws Exception {
    if (position == 0 && listener != null)
      listener.onFetch();
    return position < rows.size() ? rows.get(position++) : null;
  }

  void rewind() {
    position = 0;
  }

  int remaining() {
    return rows.size() - position;
  }

  void setListener(ResultSetListener listener) {
    this.listener = listener;
  }
}
