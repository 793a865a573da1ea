package PrilaTix;

/** The three keys of traditional PKWARE (ZipCrypto) encryption, run over the password. */
class CipherKeys {
  private int key0 = 0x12345678;
  private int key1 = 0x23456789;
  private int key2 = 0x34567890;

  CipherKeys(byte[] password) {
    for (byte b : password) {
      update(b);
    }
  }

  /** The next keystream byte; it does not change the keys. */
  byte nextKeyByte() {
    int t = key2 | 2;
    return (byte) ((t * (t ^ 1)) >>> 8);
  }

  /** Feeds one plaintext byte into the keys. */
  void update(byte plain) {
    key0 = crc(key0, plain);
    key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
    key2 = crc(key2, (byte) (key1 >>> 24));
  }

  private static int crc(int crc, byte b) {
    return CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
  }

  private static final int[] CRC_TABLE = new int[256];

  static {
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
      }
      CRC_TABLE[n] = c;
    }
  }
}
