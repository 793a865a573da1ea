/*
 * Holds the block, IV and key sizes, the cipher mode, the padding, the key and the IV that a
 * concrete cipher factory works with. Subclasses generate keys and IVs and build encryptor and
 * decryptor transforms. setKey checks the key's bit length against keySizes, so that field has to
 * be set before any key is given. Both setters store copies of the caller's arrays.
 */
package PrilaTix;

/**
 * Base of the keyed (XTEA) cipher factory: sizes, cipher mode and padding mode, key and IV.
 */
public abstract class CipherFactoryBase {
  protected KeySizes[] keySizes;
  protected KeySizes[] blockSizes;
  protected int blockBits;
  protected int ivBits;
  protected int keyBits;
  protected int mode;
  protected int padding;
  private byte[] key;
  private byte[] iv;

  public abstract void generateKey() throws CipherException;

  public abstract void generateIv() throws CipherException;

  public abstract CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CipherException;

  public abstract CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CipherException;

  public void setKey(byte[] key) throws CipherException {
    // The length is counted in bits, so a 16-byte key is checked as 128.
    if (!KeySizes.contains(keySizes, key.length * 8)) {
      throw new CipherException("Specified key is not a valid size for this algorithm.");
    }
    this.key = key.clone();
  }


  public byte[] getKey() {
    // Returns the stored array itself, not a copy, and null until a key is set.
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
