/*
 * Adapts a ResultSetBase to the DataReader interface by passing each call on to the wrapped
 * result; only getColumns converts data, turning each ColumnInfo2 into a ColumnInfo with no
 * catalog. Scrolling and counts come from the wrapped result, so on a result that keeps the base
 * defaults previous and moveTo report false, getRowCount reports 0 and isScrollable is false.
 */
package PrilaTix;

/** A result set read as a DataReader (the reader of a statement of a multi-statement run). */
public class ResultReader implements DataReader {
  private final ResultSetBase result;

  public ResultReader(ResultSetBase result) {
    this.result = result;
  }

  @Override
  public boolean next() throws Exception {
    return this.result.next();
  }

  @Override
  public boolean previous() throws Exception {
    return this.result.previous();
  }

  @Override
  public boolean moveTo(int row) throws Exception {
    return this.result.moveTo(row);
  }

  @Override
  public void close() throws Exception {
    this.result.close();
  }

  @Override
  public ColumnInfo[] getColumns() throws Exception {
    ColumnInfo2[] columns = this.result.getColumns();
    ColumnInfo[] infos = new ColumnInfo[columns.length];
    for (int i = 0; i < columns.length; i++) {
      infos[i] = new ColumnInfo(columns[i].getColumnName(), null, columns[i].getTableName(), columns[i].getDataType());
    }
    return infos;
  }

  @Override
  public Object getValue(int column) throws Exception {
    return this.result.getValue(column);
  }

  @Override
  public Object getValue(int row, int column) throws Exception {
    // Moves to the row first and gives null when the move fails, so it also changes the current
    // row seen by later getValue(column) calls.
    return this.result.moveTo(row) ? this.result.getValue(column) : null;
  }

  @Override
  public int getColumnCount() {
    return this.result.getStatementNode().getColumns().size();
  }

  @Override
  public int getRowCount() {
    return this.result.getBufferedRowCount();
  }

  @Override
  public void setListener(ResultSetListener listener) {
    this.result.addListener(listener);
  }

  @Override
  public boolean isScrollable() {
    return this.result.isScrollable();
  }
}
