/*
 * An AesEncryptor built with encrypting false, so BlockChainTransform decrypts.
 */
package PrilaTix;

/** AES decryptor. */
class AesDecryptor extends AesEncryptor {
  AesDecryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(key, iv, mode, padding, false);
  }
}
