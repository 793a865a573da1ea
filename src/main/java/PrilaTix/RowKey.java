package PrilaTix;

/**
 * The position of a row in a row index.
 */
public class RowKey implements Comparable<RowKey> {
  private final int position;

  public RowKey(int position) {
    this.position = position;
  }

  @Override
  public int compareTo(RowKey other) {
    return Integer.compare(position, other.position);
  }
}
