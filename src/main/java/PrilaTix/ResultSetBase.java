package PrilaTix;

/**
 * Base of the result sets: the statement they were read for, its connection and query, the conversion of values,
 * and the moves of a scrollable result (a forward-only result keeps these defaults).
 */
public abstract class ResultSetBase implements ResultSet2, ResultCursor2 {
  protected StatementNode parsed;
  protected AbstractJiraConnection session;
  protected PreparedQuery query;
  protected ValueConverter converter = new ValueConverter();
  protected ValueFormatter formatter = new ValueFormatter();
  private boolean closed;

  protected ResultSetBase() {
  }

  protected ResultSetBase(StatementNode parsed, AbstractJiraConnection session, PreparedQuery query) {
    this.parsed = parsed;
    this.session = session;
    this.query = query;
  }

  public StatementNode getStatementNode() {
    return this.parsed;
  }

  public void addListener(ResultSetListener listener) {
  }

  /**
   * This is the forward-only default, so a result that cannot scroll never moves back.
   */
  public boolean previous() throws Exception {
    return false;
  }

  public boolean absolute(int row) throws Exception {
    return moveTo(row);
  }

  /**
   * -1 means the position is not known. getPosition passes it on, and hasNext compares against it.
   */
  public int getRow() throws QueryException {
    return -1;
  }

  public ResultSetBase duplicate() throws Exception {
    throw new QueryException("ResultSet", "The result cannot be duplicated.");
  }

  public int getMaxRows() {
    return -1;
  }

  public boolean moveTo(int row) throws Exception {
    return false;
  }

  public void setCacheSize(int pages) throws Exception {
  }

  public int getCacheSize() throws Exception {
    return 0;
  }

  public boolean rewind() throws Exception {
    return false;
  }

  public boolean fetchNext() throws Exception {
    return false;
  }

  public boolean isScrollable() {
    return false;
  }

  public int getBufferedRowCount() {
    return 0;
  }

  Request getNextRequest() {
    return null;
  }

  void setNextRequest(Request request) {
  }

  Request getRequest() {
    return null;
  }

  void setRequest(Request request) {
  }

  /**
   * Only the statement, session and query are shared. The copy keeps its own converter, formatter
   * and closed flag.
   */
  protected void copyTo(ResultSetBase dup) {
    dup.parsed = this.parsed;
    dup.session = this.session;
    dup.query = this.query;
  }

  /** True when a value that does not convert to the column's type reads as null instead of failing. */
  protected boolean ignoreConversionErrors(int sqlType) {
    return false;
  }

  /** The value of a column of the current row as the SQL type. */
  protected Object getValue(int index, int sqlType, int precision) throws Exception {
    return getValue(index);
  }

  /** The value of a column of the current row as the column's SQL type. */
  @Override
  public Object getValue(int index) throws Exception {
    ColumnExpression e = this.parsed.getColumns().get(index).getExpression();
    // A column with no expression reads as VARCHAR.
    return getValue(index, (e == null) ? java.sql.Types.VARCHAR : e.type, 0);
  }

  /** The result's columns, named by their alias or name. */
  @Override
  public ColumnInfo2[] getColumns() throws Exception {
    ColumnInfo2[] columns = new ColumnInfo2[this.parsed.getColumns().size()];
    for (int i = 0; i < columns.length; i++) {
      ColumnRef c = this.parsed.getColumns().get(i);
      ColumnExpression e = c.getExpression();
      ColumnInfo2 info = (e == null) ? null : e.getColumnInfo();
      // Without the expression's column info, the table is null and the size is 2000. The ordinal
      // is the column's select position i, and the nullable flag is 1.
      columns[i] = new ColumnInfo2(null, null, null, null, (info == null) ? null : info.getTableName(),
          c.hasAlias() ? c.getAlias() : c.getName(), (e == null) ? java.sql.Types.VARCHAR : e.type,
          (info == null) ? null : info.getTypeName(), (info == null) ? 2000 : info.getColumnSize(), 0, 0, 10, 1, false, null, null,
          info != null && info.isReferenced(), i, true, null, null);
    }
    return columns;
  }

  @Override
  public int getUpdateCount() throws Exception {
    return -1;
  }

  @Override
  public void close() throws Exception {
    // This only marks the result closed; nothing is released here.
    this.closed = true;
  }

  @Override
  public boolean seek(int position) throws Exception {
    return moveTo(position);
  }

  @Override
  public int getPosition() throws Exception {
    return getRow();
  }

  @Override
  public void setPosition(int position) throws Exception {
    moveTo(position);
  }

  @Override
  public boolean hasNext() throws Exception {
    // With the default row of -1 and 3 rows, -1 < 2 holds, so a result that does not track its row
    // reports another row while it has any.
    return getRow() < getRowCount() - 1;
  }

  @Override
  public boolean isClosed() {
    return this.closed;
  }

  @Override
  public boolean isEmpty() {
    // Buffered rows are counted, so a result keeping the default count of 0 always reads as empty.
    return getBufferedRowCount() == 0;
  }
}
