/*
 * Passes key, IV, mode and padding straight to XteaEncryptor with 32 rounds.
 */
package PrilaTix;

/** XTEA encryptor, 32 rounds. */
class EncryptingCipher extends XteaEncryptor {
  EncryptingCipher(byte[] key, byte[] iv, int mode, int padding) {
    super(key, iv, mode, padding, 32);
  }
}
