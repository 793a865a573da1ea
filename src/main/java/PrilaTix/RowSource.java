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
