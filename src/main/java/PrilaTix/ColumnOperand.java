/*
 * Reads one FROM-table column out of a joined row. prepare asks the PageRequest for the column's
 * position and metadata, and compute then returns the row value at that position. prepare must run
 * before compute, describeColumn or getSqlType, because position starts at -1 and info starts
 * unset.
 */
package PrilaTix;

/**
 * A column of a FROM table, read from its position in the joined row.
 */
public class ColumnOperand extends Operand {
  private final String table;
  private final String column;
  private ColumnInfo info;
  private int position = -1;

  public ColumnOperand(String table, String column, String alias) {
    super(alias);
    this.table = table;
    this.column = column;
  }

  String key() {
    return PageRequest.key(table, column);
  }

  @Override
  public void prepare(PageRequest request) throws Exception {
    position = request.indexOf(table, column);
    info = request.getColumn(position);
  }

  @Override
  protected Value compute(Row row, Value[] args) {
    return row.get(position);
  }

  @Override
  public ColumnInfo describeColumn(int index) {
    return new ColumnInfo(info.getName(), alias, info.getSourceName(), info.getSqlType());
  }

  @Override
  protected int getSqlType() {
    return info.getSqlType();
  }
}
