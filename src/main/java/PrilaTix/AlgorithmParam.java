package PrilaTix;

/** Legal sizes in bits; see KeySizes. */
public class AlgorithmParam extends KeySizes {
  public AlgorithmParam(int min, int max, int skip) {
    super(min, max, skip);
  }
}
