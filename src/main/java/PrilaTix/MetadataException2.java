package PrilaTix;

/** Error of the RSA and AES algorithm objects. */
public class MetadataException2 extends CryptoException {
  public MetadataException2(String message) {
    super(message);
  }
}
