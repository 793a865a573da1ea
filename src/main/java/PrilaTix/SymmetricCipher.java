/*
 * Keeps the settings shared by a second family of block-cipher objects, with ivSize where the
 * other base has a feedback size. Subclasses supply the legal sizes and the key, IV and transform
 * creation, and reach key and iv only through setKey and setIV.
 */
package PrilaTix;

/** Base of the Blowfish-family algorithm objects: sizes, mode and padding, key and IV. */
public abstract class SymmetricCipher {
  protected KeySizes[] legalKeySizes;
  protected KeySizes[] legalBlockSizes;
  protected int blockSize;
  protected int ivSize;
  protected int keySize;
  protected int mode;
  protected int padding;
  private byte[] key;
  private byte[] iv;

  public abstract CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIV() throws CryptoException;

  public void setKey(byte[] key) throws CryptoException {
    // The byte length times eight must be a legal size, so a 7-byte key is tested as 56 bits; a
    // rejected key leaves the old key and keySize in place.
    if (!KeySizes.contains(legalKeySizes, key.length * 8)) {
      throw new CryptoException("Specified key is not a valid size for this algorithm.");
    }
    this.key = key.clone();
    keySize = key.length * 8;
  }


  public byte[] getKey() {
    return key;
  }

  public byte[] getIV() {
    return iv;
  }

  public void setIV(byte[] iv) {
    this.iv = iv.clone();
  }


  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }
}
