/*
 * Gives BlockChainTransform its block step through the JDK's AES in ECB mode without padding, so
 * chaining, padding and the IV stay in the base class.
 */
package PrilaTix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES encryptor; the block core is the JDK's AES. */
class AesEncryptor extends BlockChainTransform {
  private final Cipher aes;

  AesEncryptor(byte[] key, byte[] iv, int mode, int padding) {
    this(key, iv, mode, padding, true);
  }

  AesEncryptor(byte[] key, byte[] iv, int mode, int padding, boolean encrypting) {
    super(iv, 16, 16, mode, padding, encrypting);
    try {
      aes = Cipher.getInstance("AES/ECB/NoPadding");
      // OFB (3) and CFB (4) only run the forward cipher on the register, so even a decryptor gets
      // ENCRYPT_MODE there.
      aes.init(encrypting || mode == 3 || mode == 4 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  @Override
  protected void crypt() throws Exception {
    // Transforms the 16-byte work block in place.
    aes.doFinal(work, 0, 16, work, 0);
  }
}
