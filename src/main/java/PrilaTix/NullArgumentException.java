package PrilaTix;

/** A required argument was null. */
public class NullArgumentException extends IllegalArgumentException {
  public NullArgumentException(String parameter) {
    super("Value cannot be null. Parameter name: " + parameter);
  }
}
