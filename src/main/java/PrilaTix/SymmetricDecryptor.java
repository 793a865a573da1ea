package PrilaTix;

/** AES decryptor. */
class SymmetricDecryptor extends SymmetricEncryptor {
  SymmetricDecryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(key, iv, mode, padding, false);
  }
}
