package PrilaTix;

/** Legal sizes in bits: min to max in steps of skip (the .NET KeySizes). */
public class KeySizes {
  private final int min;
  private final int max;
  private final int skip;

  public KeySizes(int min, int max, int skip) {
    this.min = min;
    this.max = max;
    this.skip = skip;
  }

  /** Whether {@code bits} is one of the sizes of any of the ranges. */
  public static boolean contains(KeySizes[] ranges, int bits) {
    for (KeySizes r : ranges) {
      if (bits >= r.min && bits <= r.max && (bits == r.min || r.skip != 0 && (bits - r.min) % r.skip == 0)) {
        return true;
      }
    }
    return false;
  }
}
