/*
 * Implements Blowfish. The constant table is the first 1042 32-bit words of pi's fractional part.
 * setupKey XORs the key into P, then encrypts a running block 521 times (9 pairs for P, 128 for
 * each S-box) and writes each output back over the boxes, in order. processBlock is the 16-round
 * Feistel step that both directions use.
 */
package PrilaTix;

import java.math.BigInteger;

/**
 * Blowfish (Schneier 1993). The initial P-array and S-boxes are the fraction digits of pi,
 * computed once by Machin's formula. processBlock enciphers; with P reversed it deciphers.
 */
final class BlowfishCore {
  private static final int[] PI = piWords(18 + 4 * 256);

  private BlowfishCore() {
  }

  private static int[] piWords(int count) {
    // Fixed-point numbers carry 64 guard bits beyond the words kept, so rounding in the series
    // does not reach them.
    int bits = 32 * count + 64;
    BigInteger one = BigInteger.ONE.shiftLeft(bits);
    // Machin's formula: pi = 16 atan(1/5) - 4 atan(1/239), scaled by 2^bits.
    BigInteger pi = atanInverse(5, one).shiftLeft(4).subtract(atanInverse(239, one).shiftLeft(2));
    // Subtracting 3 leaves only the fraction. The shift right by 64 drops the guard bits.
    BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
    int[] words = new int[count];
    for (int i = 0; i < count; i++) {
      // Words come most significant first, so word 0 holds the first 32 fraction bits.
      words[i] = fraction.shiftRight(32 * (count - 1 - i)).intValue();
    }
    return words;
  }

  private static BigInteger atanInverse(int x, BigInteger one) {
    BigInteger sum = BigInteger.ZERO, power = one.divide(BigInteger.valueOf(x)), xx = BigInteger.valueOf((long) x * x);
    // This sums the alternating series power/(2k+1), where power is one/x^(2k+1). It stops when
    // power truncates to zero.
    for (int k = 0; power.signum() != 0; k++, power = power.divide(xx)) {
      BigInteger term = power.divide(BigInteger.valueOf(2 * k + 1));
      sum = k % 2 == 0 ? sum.add(term) : sum.subtract(term);
    }
    return sum;
  }

  static void setupKey(byte[] key, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
    System.arraycopy(PI, 0, p, 0, 18);
    System.arraycopy(PI, 18, s1, 0, 256);
    System.arraycopy(PI, 274, s2, 0, 256);
    System.arraycopy(PI, 530, s3, 0, 256);
    System.arraycopy(PI, 786, s4, 0, 256);
    for (int i = 0, j = 0; i < 18; i++) {
      int k = 0;
      for (int b = 0; b < 4; b++, j++) {
        // Key bytes repeat cyclically. With a 5-byte key, P[0] takes bytes 0..3 and P[1] takes
        // bytes 4,0,1,2. An empty key fails with a division by zero.
        k = k << 8 | key[j % key.length] & 0xff;
      }
      p[i] ^= k;
    }
    byte[] block = new byte[8];
    for (int[] box : new int[][] {p, s1, s2, s3, s4}) {
      for (int i = 0; i < box.length; i += 2) {
        // Each encryption starts from the previous output, so every box entry depends on all
        // entries written before it.
        processBlock(block, p, s1, s2, s3, s4);
        box[i] = word(block, 0);
        box[i + 1] = word(block, 4);
      }
    }
  }

  static void processBlock(byte[] block, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
    int l = word(block, 0), r = word(block, 4);
    for (int i = 0; i < 16; i++) {
      l ^= p[i];
      r ^= ((s1[l >>> 24] + s2[l >>> 16 & 0xff]) ^ s3[l >>> 8 & 0xff]) + s4[l & 0xff];
      int t = l;
      l = r;
      r = t;
    }
    // Writing r first undoes the last round's swap. p[16] and p[17] are the output whitening
    // words.
    put(block, 0, r ^ p[17]);
    put(block, 4, l ^ p[16]);
  }

  static int word(byte[] b, int off) {
    return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
  }

  static void put(byte[] b, int off, int v) {
    b[off] = (byte) (v >>> 24);
    b[off + 1] = (byte) (v >>> 16);
    b[off + 2] = (byte) (v >>> 8);
    b[off + 3] = (byte) v;
  }
}
