/*
 * Encrypts and decrypts one 8-byte block in place with XTEA, using a key expanded once into four
 * words.
 */
package PrilaTix;

/** XTEA (Needham and Wheeler 1997) on 8-byte big-endian blocks with a 128-bit key. */
final class XteaCore {
  private static final int DELTA = 0x9e3779b9;

  private XteaCore() {
  }

  /**
   * k must hold at least four ints; the four key words are read big-endian from bytes 0 to 15.
   */
  static void expand(byte[] key, int[] k) {
    for (int i = 0; i < 4; i++) {
      k[i] = BlowfishCore.word(key, 4 * i);
    }
  }

  /**
   * Each iteration updates both halves, so rounds counts full cycles, and decryption must use the
   * same count.
   */
  static void transform(byte[] block, int[] k, int rounds) {
    int v0 = BlowfishCore.word(block, 0), v1 = BlowfishCore.word(block, 4), sum = 0;
    for (int i = 0; i < rounds; i++) {
      v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
      sum += DELTA;
      v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
    }
    BlowfishCore.put(block, 0, v0);
    BlowfishCore.put(block, 4, v1);
  }

  static void inverse(byte[] block, int[] k, int rounds) {
    // sum starts at DELTA times rounds, which wraps just as transform's running sum does, and the
    // steps run in reverse order.
    int v0 = BlowfishCore.word(block, 0), v1 = BlowfishCore.word(block, 4), sum = DELTA * rounds;
    for (int i = 0; i < rounds; i++) {
      v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
      sum -= DELTA;
      v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
    }
    BlowfishCore.put(block, 0, v0);
    BlowfishCore.put(block, 4, v1);
  }
}
