/*
 * Keeps the settings shared by one family of block-cipher objects, while subclasses supply the
 * legal sizes and the key, IV and transform creation. key and iv are private, so subclasses can
 * set them only through setKey and setIv.
 */
package PrilaTix;

/** Base of the AES-family algorithm objects: sizes, mode and padding, key and IV. */
public abstract class SymmetricAlgorithm {
  protected KeySizes[] legalKeySizes;
  protected KeySizes[] legalBlockSizes;
  protected int blockSize;
  protected int feedbackSize;
  protected int keySize;
  protected int mode;
  protected int padding;
  private byte[] key;
  private byte[] iv;

  public abstract void initKey() throws AlgorithmException;

  public abstract void initIv() throws AlgorithmException;

  public abstract CryptoTransform createEncryptor(byte[] key, byte[] iv) throws AlgorithmException;

  public abstract CryptoTransform createDecryptor(byte[] key, byte[] iv) throws AlgorithmException;

  public void setKey(byte[] key) throws AlgorithmException {
    // The length is checked in bits: a 16-byte key is tested as 128 against legalKeySizes, and
    // keySize then records 128.
    if (!KeySizes.contains(legalKeySizes, key.length * 8)) {
      throw new AlgorithmException("Specified key is not a valid size for this algorithm.");
    }
    // Storing a copy keeps later edits to the caller's array out of the key, but getKey hands back
    // the stored array itself.
    this.key = key.clone();
    keySize = key.length * 8;
  }


  public byte[] getKey() {
    return key;
  }

  public byte[] getIv() {
    return iv;
  }

  public void setIv(byte[] iv) {
    this.iv = iv.clone();
  }


  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }
}
