package PrilaTix;

/**
 * One column of a range mapped to a position of the joined row.
 */
public class Mapping {
  private final String column;
  private final int position;

  public Mapping(String column, int position) {
    this.column = column;
    this.position = position;
  }

  public String getColumn() {
    return column;
  }

  public int getPosition() {
    return position;
  }
}
