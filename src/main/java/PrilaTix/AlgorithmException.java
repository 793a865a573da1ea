package PrilaTix;

/** Error of the RSA and AES algorithm objects. */
public class AlgorithmException extends CryptoException {
  /**
   * Carries only a message; no cause is wrapped.
   */
  public AlgorithmException(String message) {
    super(message);
  }
}
