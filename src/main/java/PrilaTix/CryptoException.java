/*
 * Every constructor funnels into the full one, with missing parts defaulting to a null cause, code
 * 0, or the cause's message from messageOf.
 */
package PrilaTix;

/**
 * Unchecked coded error; see CodedException.
 */
public class CryptoException extends CodedException {
  public CryptoException(String message) {
    this(null, 0, message);
  }

  public CryptoException(Throwable cause) {
    this(cause, 0, messageOf(cause));
  }

  public CryptoException(int code, String message) {
    this(null, code, message);
  }

  public CryptoException(Throwable cause, int code, String message) {
    super(cause, code, message);
  }
}
