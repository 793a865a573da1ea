package PrilaTix;

/** Blowfish decryptor (the decrypting engine BlockCipherEngine). */
class BlockDecryptor extends BlockCipherEngine {
  BlockDecryptor(byte[] key, byte[] iv, int mode, int padding) {
    super(key, iv, mode, padding);
  }
}
