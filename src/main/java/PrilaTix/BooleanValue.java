/*
 * A condition result held as one of two shared instances. The constructor is private, so of()
 * never creates a new instance.
 */
package PrilaTix;

/**
 * The result of a condition.
 */
public class BooleanValue extends LiteralValue {
  public static final BooleanValue TRUE = new BooleanValue(true);
  public static final BooleanValue FALSE = new BooleanValue(false);

  private BooleanValue(boolean value) {
    super(value);
  }

  public static BooleanValue of(boolean value) {
    return value ? TRUE : FALSE;
  }
}
