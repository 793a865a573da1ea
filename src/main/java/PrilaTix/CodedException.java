package PrilaTix;

/**
 * Base of the unchecked exceptions that carry a numeric error code
 * (CryptoException, AsnException, KeyException).
 */
public class CodedException extends RuntimeException {
  private final int code;

  public CodedException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  /** The message of an exception, or its class name when it has none. */
  public static String messageOf(Throwable e) {
    if (e == null) {
      return "";
    }
    String message = e.getMessage();
    return message == null ? e.getClass().getName() : message;
  }
}
