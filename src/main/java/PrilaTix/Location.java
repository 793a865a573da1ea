/*
 * Fixed bounds with a mutable offset; the offset starts at 0 and changes only through setOffset.
 */
package PrilaTix;

/**
 * A named range [start, end) inside its owner, shifted by an offset.
 */
public class Location {
  private final String name;
  private final Location owner;
  private final int start;
  private final int end;
  private int offset;

  public Location(String name, Location owner, int start, int end) {
    this.name = name;
    this.owner = owner;
    this.start = start;
    this.end = end;
  }

  public String getName() {
    return name;
  }

  public Location getOwner() {
    return owner;
  }

  /**
   * Keeps name, owner and offset but takes new bounds, so a sub-range stays tied to the same owner
   * and shift.
   */
  public Location copy(int start, int end) {
    Location copy = new Location(name, owner, start, end);
    copy.offset = offset;
    return copy;
  }

  public int getStartPosition() {
    return start;
  }

  public int getEndPosition() {
    return end;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }
}
