package PrilaTix;

/** Error of a hash algorithm lookup or computation. */
public class HashAlgorithmException extends CryptoException {
  public HashAlgorithmException(String message) {
    super(message);
  }
}
