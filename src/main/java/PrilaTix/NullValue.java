package PrilaTix;

/**
 * SQL NULL in a row.
 */
public class NullValue extends LiteralValue {
  public static final NullValue INSTANCE = new NullValue();

  private NullValue() {
    super(null);
  }
}
