package PrilaTix;

/** How a cell of a row is shown: its place in the row and whether it is pinned. */
public class CellStyle {
  public final int cellIndex;
  public final boolean pinned;

  public CellStyle(int cellIndex, boolean pinned) {
    this.cellIndex = cellIndex;
    this.pinned = pinned;
  }
}
