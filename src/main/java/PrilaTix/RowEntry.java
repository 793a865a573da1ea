package PrilaTix;

/**
 * A row held in a row index.
 */
public class RowEntry {
  final Row row;

  public RowEntry(Row row) {
    this.row = row;
  }
}
