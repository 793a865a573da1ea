package PrilaTix;

/** Error of a hash computation. */
public class HashException extends CryptoException {
  public HashException(String message) {
    super(message);
  }
}
