package PrilaTix;

/**
 * An argument that a caller passed in is not valid.
 */
public class InvalidArgumentException extends QueryException {
  public InvalidArgumentException(String message) {
    super("InvalidArgument", message);
  }
}
