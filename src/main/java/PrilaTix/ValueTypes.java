package PrilaTix;

/**
 * The kinds of DataValue.
 */
public class ValueTypes {
  public enum Kind {
    SCALAR, SET;

    public int getCode() {
      return ordinal();
    }
  }
}
