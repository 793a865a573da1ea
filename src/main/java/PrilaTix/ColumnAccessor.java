package PrilaTix;

/** The name a column's value is read under in a row. */
public class ColumnAccessor {
  private final String name;

  public ColumnAccessor(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
