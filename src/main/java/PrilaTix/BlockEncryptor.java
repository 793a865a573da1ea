package PrilaTix;

/** Blowfish encryptor (the encrypting engine BlockCipherEngine2). */
class BlockEncryptor extends BlockCipherEngine2 {
  BlockEncryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(key, iv, mode, padding);
  }
}
