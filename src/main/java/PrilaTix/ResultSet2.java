package PrilaTix;

/** Rows returned by a session: moved with next(), values by column index. */
public interface ResultSet2 {
  boolean next() throws Exception;

  Object getValue(int index) throws Exception;

  ColumnInfo2[] getColumns() throws Exception;

  int getRowCount() throws Exception;

  int getUpdateCount() throws Exception;

  void close() throws Exception;

  /** The current row's value of the column of that name, or null when there is no such column. */
  default Object getObject(String name) throws Exception {
    // The first column whose name matches, ignoring case, wins. A null name throws
    // NullPointerException.
    ColumnInfo2[] columns = getColumns();
    for (int i = 0; i < columns.length; i++) {
      if (name.equalsIgnoreCase(columns[i].getColumnName())) {
        return getValue(i);
      }
    }
    return null;
  }
}
