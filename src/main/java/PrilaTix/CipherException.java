package PrilaTix;

/** Error of a keyed cipher. */
public class CipherException extends CryptoException {
  public CipherException(String message) {
    super(message);
  }
}
