package PrilaTix;

/** Error of a SHA-512 family computation. */
public class Sha512Exception extends CryptoException {
  /**
   * Carries only a message. No cause is attached.
   */
  public Sha512Exception(String message) {
    super(message);
  }
}
