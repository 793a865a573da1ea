package PrilaTix;

/**
 * A row built by a cursor.
 */
public class BasicRow extends Row {
  public BasicRow(int descriptor) {
    super(descriptor);
  }
}
