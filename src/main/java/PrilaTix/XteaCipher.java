/*
 * Cipher factory with a single 128-bit key size and a 64-bit block and IV. Random keys and IVs are
 * sized from the bit counts, which gives 16 and 8 bytes. Encryptors and decryptors are built as
 * EncryptingCipher and DecryptingCipher from the given key and IV, with the stored mode and
 * padding.
 */
package PrilaTix;

public class XteaCipher extends CipherFactoryBase
{
  public XteaCipher()
  {
    keySizes = new KeySizes[] { new KeySizes(128, 128, 0) };
    blockSizes = new KeySizes[] { new KeySizes(64, Integer.MAX_VALUE-32, 32) };
       
    blockBits = 64;
    ivBits = 64;
    keyBits = 128;
    mode = 1;
    padding = 1;
  }

  @Override
  public void generateKey()
  throws CipherException
  {
    setKey(RandomBytes.generate(keyBits / 8));
  }

  @Override
  public void generateIv()
  throws CipherException
  {
    setIv(RandomBytes.generate(ivBits / 8));
  }

  @Override
  public CryptoTransform createEncryptor(byte key[], byte iv[]) 
  throws CipherException
  {
    return new EncryptingCipher(key, iv, mode, padding);
  }

  @Override
  public CryptoTransform createDecryptor(byte key[], byte iv[])
  throws CipherException
  {
    return new DecryptingCipher(key, iv, mode, padding);
  }
}
