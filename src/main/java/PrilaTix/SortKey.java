package PrilaTix;

/**
 * Represents a column index plus an ascending/descending sort order.
 */
public class SortKey {
  /**
   * Prefix indicating the column should be sorted in ascending order.
   */
  public static final String ASCENDING_PREFIX = "+";
  
  /**
   * Prefix indicating the column should be sorted in descending order.
   */
  public static final String DESCENDING_PREFIX = "-";
  
  private int columnIndex;
  private boolean ascending;
  
  /**
   * Gets the index of the column in the results.
   */
  public int getColumnIndex() {
    return columnIndex;
  }
  
  /**
   * Indicates whether is column is sorted ascending or not.
   */
  public boolean isAscending() {
    return ascending;
  }
  
  /**
   * Initializes a new instance.
   * @param columnIndex Index of the column to sort on.
   */
  public SortKey(int columnIndex) {
    this.columnIndex = columnIndex;
    // Ascending is the default.
    this.ascending = true;
  }
  
  /**
   * Initializes a new instance.
   * @param columnIndex Index of the column to sort on.
   * @param ascending Indicates of the sort should be ascending or descending.
   */
  public SortKey(int columnIndex, boolean ascending) {
    this.columnIndex = columnIndex;
    this.ascending = ascending;
  }
  
  /**
   * First character is the direction and the rest is the column: "-Name" sorts descending on
   * Name's index. The name is checked and resolved before the prefix, so an unknown column fails
   * first.
   */
  public static SortKey parse(String order, ColumnResolver names)
      throws QueryException {
    // Empty strings and strings of one character are rejected.
    if (StringUtil.isEmpty(order) || order.length() <= 1)
      throw new InvalidArgumentException("Invalid sort argument.");

    String prefix = order.substring(0, 1);
    String val = order.substring(1);

    int colIndex;
    StringUtil.validate(val, names.getNames());
    colIndex = names.resolveIndex(val);

    SortKey sk = new SortKey(colIndex);

    if (prefix.equals(ASCENDING_PREFIX)) {
      sk.setAscending(true);
    } else if (prefix.equals(DESCENDING_PREFIX)) {
      sk.setAscending(false);
    } else {
      throw new InvalidArgumentException("Invalid sort argument.");
    }

    return sk;
  }
  
  public void setColumnIndex(int columnIndex) {
    this.columnIndex = columnIndex;
  }
  
  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }
}
