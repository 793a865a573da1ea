package PrilaTix;

/** Rows read one at a time: next(), values by index. */
public interface DataReader {
  boolean next() throws Exception;

  Object getValue(int index) throws Exception;

  int getRowCount() throws Exception;

  void close() throws Exception;
}
