/*
 * An unchecked, coded crypto/ASN.1 error. A constructor called without a code uses code 0.
 */
package PrilaTix;

/**
 * Unchecked coded error; see CodedException.
 */
public class AsnException extends CodedException {
  public AsnException(String message) {
    this(null, 0, message);
  }

  public AsnException(Throwable cause) {
    // Takes the cause's message, or its class name when the cause has no message.
    this(cause, 0, messageOf(cause));
  }

  public AsnException(int code, String message) {
    this(null, code, message);
  }

  public AsnException(Throwable cause, int code, String message) {
    super(cause, code, message);
  }
}
