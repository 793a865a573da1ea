package PrilaTix;

/**
 * A key holding a normalized value.
 */
public class NormalizedKey extends LiteralValue {
  /**
   * Compares, equals and hashes exactly as LiteralValue does.
   */
  public NormalizedKey(Object value) {
    super(value);
  }
}
