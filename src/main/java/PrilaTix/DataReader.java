package PrilaTix;

/** The rows of one statement as read by a multi-statement reader. */
public interface DataReader {
  boolean next() throws Exception;

  boolean previous() throws Exception;

  boolean moveTo(int row) throws Exception;

  void close() throws Exception;

  ColumnInfo[] getColumns() throws Exception;

  Object getValue(int column) throws Exception;

  Object getValue(int row, int column) throws Exception;

  int getColumnCount();

  int getRowCount();

  void setListener(ResultSetListener listener);

  boolean isScrollable();
}
