package PrilaTix;

/** Error of a SHA-512 family computation. */
public class TableException extends CryptoException {
  public TableException(String message) {
    super(message);
  }
}
