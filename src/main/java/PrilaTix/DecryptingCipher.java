package PrilaTix;

/** XTEA decryptor, 32 rounds; OFB and CFB run the forward cipher. */
class DecryptingCipher extends CipherModeBase {
  private final int[] keySchedule = new int[4];

  DecryptingCipher(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding, false);
    XteaCore.expand(key, keySchedule);
  }

  @Override
  protected void transformBlock() {
    // Modes 3 and 4 (OFB and CFB) decrypt by running the forward cipher on the feedback block.
    if (mode == 3 || mode == 4) {
      XteaCore.transform(buffer, keySchedule, 32);
    } else {
      XteaCore.inverse(buffer, keySchedule, 32);
    }
  }
}
