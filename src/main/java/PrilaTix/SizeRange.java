package PrilaTix;

/** Legal sizes in bits; see KeySizes. */
public class SizeRange extends KeySizes {
  public SizeRange(int min, int max, int skip) {
    super(min, max, skip);
  }
}
