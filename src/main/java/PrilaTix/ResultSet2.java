package PrilaTix;

/** Rows returned by a session: moved with next(), values by column index. */
public interface ResultSet2 {
  boolean next() throws Exception;

  Object getValue(int index) throws Exception;

  ColumnInfo2[] getColumns() throws Exception;

  int getRowCount() throws Exception;

  int getUpdateCount() throws Exception;

  void close() throws Exception;
}
