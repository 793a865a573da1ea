/*
 * Computes SHA-256: reset loads the initial state, compress folds the 64 bytes in buffer into the
 * eight state words, and digest pads and writes those words out as 32 bytes; clone and copyTo
 * duplicate a running hash so a shared prefix can be finished more than once.
 */
package PrilaTix;

/**
 * SHA-256 digest (FIPS 180-4); subclasses change the initial values and digestBits.
 */
public class Sha256Digest extends BlockDigest implements Cloneable {
  /**
   * The 64 round constants, one added in each round of compress as K[t].
   */
  private static final int[] K = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

  protected int[] state = new int[8];

  public Sha256Digest() {
    super(64);
    digestBits = 256;
    reset();
  }

  @Override
  public void reset() throws HashException {
    count = 0;
    // The SHA-256 initial hash words, copied in place so state keeps the same array that copyTo
    // writes into.
    int[] iv = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    System.arraycopy(iv, 0, state, 0, 8);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha256Digest out = new Sha256Digest();
    copyTo(out);
    return out;
  }

  /** Copies this digest's running state into {@code target}. */
  protected void copyTo(Sha256Digest target) {
    target.digestBits = digestBits;
    target.copyBlock(this);
    System.arraycopy(state, 0, target.state, 0, 8);
  }

  @Override
  protected byte[] digest() {
    pad();
    byte[] out = new byte[32];
    for (int i = 0; i < 32; i++) {
      // Big-endian: byte i comes from word i/4, shifted so the word's top byte is written first;
      // for i = 5 that is bits 23..16 of state[1].
      out[i] = (byte) (state[i / 4] >>> (24 - 8 * (i % 4)));
    }
    return out;
  }

  @Override
  protected void compress() {
    int[] w = new int[64];
    for (int t = 0; t < 16; t++) {
      // Loads the 16 message words big-endian; the & 0xff stops sign extension of negative bytes
      // from spilling into the higher bits.
      w[t] = (buffer[4 * t] & 0xff) << 24 | (buffer[4 * t + 1] & 0xff) << 16 | (buffer[4 * t + 2] & 0xff) << 8 | buffer[4 * t + 3] & 0xff;
    }
    for (int t = 16; t < 64; t++) {
      int s0 = Integer.rotateRight(w[t - 15], 7) ^ Integer.rotateRight(w[t - 15], 18) ^ (w[t - 15] >>> 3);
      int s1 = Integer.rotateRight(w[t - 2], 17) ^ Integer.rotateRight(w[t - 2], 19) ^ (w[t - 2] >>> 10);
      w[t] = w[t - 16] + s0 + w[t - 7] + s1;
    }
    int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4], f = state[5], g = state[6], h = state[7];
    for (int t = 0; t < 64; t++) {
      // int addition wraps modulo 2^32, which is the arithmetic the rounds require.
      int t1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25)) + ((e & f) ^ (~e & g)) + K[t] + w[t];
      int t2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
      h = g;
      g = f;
      f = e;
      e = d + t1;
      d = c;
      c = b;
      b = a;
      a = t1 + t2;
    }
    // Adding the round result to the previous state, rather than replacing it, chains this block
    // to all earlier ones.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
    state[4] += e;
    state[5] += f;
    state[6] += g;
    state[7] += h;
  }
}
