/*
 * Unchecked error carrying a numeric code; every constructor funnels into the four-argument one,
 * with code 0 and no cause when omitted.
 */
package PrilaTix;

/**
 * Unchecked coded error; see CodedException.
 */
public class KeyException extends CodedException {
  public KeyException(String message) {
    this(null, 0, message);
  }

  public KeyException(Throwable cause) {
    this(cause, 0, messageOf(cause));
  }

  public KeyException(int code, String message) {
    this(null, code, message);
  }

  public KeyException(Throwable cause, int code, String message) {
    super(cause, code, message);
  }
}
