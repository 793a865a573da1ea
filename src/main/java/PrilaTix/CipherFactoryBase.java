package PrilaTix;

/**
 * Base of the keyed (XTEA) cipher factory: sizes, key and IV; {@code hashIterations}
 * holds the cipher mode and {@code parallelism} the padding mode.
 */
public abstract class CipherFactoryBase {
  protected AlgorithmParam[] keySizes;
  protected AlgorithmParam[] blockSizes;
  protected int blockBits;
  protected int ivBits;
  protected int keyBits;
  protected int hashIterations;
  protected int parallelism;
  private byte[] key;
  private byte[] iv;

  public abstract void generateKey() throws CipherException;

  public abstract void generateIv() throws CipherException;

  public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws CipherException;

  public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws CipherException;

  public void setKey(byte[] key) throws CipherException {
    if (!KeySizes.contains(keySizes, key.length * 8)) {
      throw new CipherException("Specified key is not a valid size for this algorithm.");
    }
    this.key = key.clone();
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
    hashIterations = mode;
  }

  public void setPadding(int padding) {
    parallelism = padding;
  }
}
