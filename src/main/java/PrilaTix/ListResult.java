package PrilaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** A result held in memory: rows of named values, or only an affected-row count. */
public class ListResult extends ResultSetBase {
  private final List<ColumnDefinition> rows;
  private final int updateCount;
  /**
   * -1 is before the first row; getValue needs a call to next() that returned true.
   */
  private int position = -1;

  public ListResult(int updateCount) {
    this(new ArrayList<>(), updateCount);
  }

  public ListResult(List<ColumnDefinition> rows, int updateCount) {
    // A null list becomes empty, so next() returns false at once.
    this.rows = (rows == null) ? new ArrayList<>() : rows;
    this.updateCount = updateCount;
  }

  /** A new cursor over the rows of another result. */
  public ListResult(ListResult result) {
    // Shares the other result's row list; only the cursor starts over.
    this(result.rows, result.updateCount);
  }

  public List<ColumnDefinition> getRowList() {
    return this.rows;
  }

  @Override
  public boolean next() {
    return ++this.position < this.rows.size();
  }

  @Override
  public Object getValue(int index) throws Exception {
    ColumnDefinition row = this.rows.get(this.position);
    return row.get(row.getNames()[index]);
  }

  @Override
  public ColumnInfo2[] getColumns() {
    if (this.rows.isEmpty()) {
      return new ColumnInfo2[0];
    }
    // Column names come from the first row only.
    String[] names = this.rows.get(0).getNames();
    ColumnInfo2[] columns = new ColumnInfo2[names.length];
    for (int i = 0; i < names.length; i++) {
      // Every column is reported as VARCHAR of size 2000, whatever its values hold.
      columns[i] = new ColumnInfo2(null, null, null, null, null, names[i], Types.VARCHAR, "VARCHAR", 2000, 2000, 0, 10, 1, false, null, null,
          false, i, true, null, null);
    }
    return columns;
  }

  /** The count the result was made with: its rows, or the rows a statement affected. */
  @Override
  public int getRowCount() {
    return this.updateCount;
  }

  @Override
  public int getUpdateCount() {
    return this.updateCount;
  }

  @Override
  public void close() {
    // Moving the cursor to the end makes later next() calls return false.
    this.position = this.rows.size();
  }
}
