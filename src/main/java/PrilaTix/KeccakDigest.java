/*
 * Hashes bytes with the Keccak permutation: each input byte is XORed into the 25-lane state at
 * position, and a full block of paramLength bytes triggers permute. digest pads the open block,
 * permutes once more and reads bitLength/8 bytes out of the low lanes. reset clears the state, and
 * copyTo hands the state to another instance.
 */
package PrilaTix;

/**
 * Keccak-f[1600] sponge with SHA-3 padding (FIPS 202): the rate is {@code paramLength}
 * bytes and the output {@code bitLength} bits.
 */
public abstract class KeccakDigest extends HashAlgorithm implements Cloneable {
  /**
   * One round constant per round, 24 in all, XORed into lane 0 at the end of each round.
   */
  private static final long[] RC = {
    0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL, 0x8000000080008000L, 0x000000000000808bL,
    0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L, 0x000000000000008aL, 0x0000000000000088L,
    0x0000000080008009L, 0x000000008000000aL, 0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L,
    0x8000000000008003L, 0x8000000000008002L, 0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL,
    0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L};
  /**
   * Rotation amounts, indexed like the lanes by x + 5 * y.
   */
  private static final int[] ROT = {0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39, 41, 45, 15, 21, 8, 18, 2, 61, 56, 14};

  protected int bitLength;
  protected int paramLength;
  private long[] lanes = new long[25];
  private int position;

  @Override
  public void reset() {
    lanes = new long[25];
    position = 0;
  }

  /** Copies the running state of this object into {@code target}. */
  protected void copyTo(DefaultParams target) {
    // The casts below require target to be a KeccakDigest; the lanes are cloned so the two states
    // change independently afterwards.
    target.bitLength = bitLength;
    target.paramLength = paramLength;
    ((KeccakDigest) target).lanes = lanes.clone();
    ((KeccakDigest) target).position = position;
  }

  @Override
  protected void update(byte[] data, int offset, int length) {
    for (int i = 0; i < length; i++) {
      absorb(data[offset + i]);
    }
  }

  private void absorb(int b) {
    // Byte p lands in lane p / 8 at bit 8 * (p % 8), little-endian: p = 13 goes to lane 1 with
    // shift 40.
    lanes[position / 8] ^= (long) (b & 0xff) << (8 * (position % 8));
    if (++position == paramLength) {
      permute();
      position = 0;
    }
  }

  @Override
  protected byte[] digest() {
    digestBits = bitLength;
    // When only one byte of the block is left, both pad bytes hit the same byte, which becomes
    // 0x86.
    lanes[position / 8] ^= 0x06L << (8 * (position % 8));
    lanes[(paramLength - 1) / 8] ^= 0x80L << (8 * ((paramLength - 1) % 8));
    permute();
    byte[] out = new byte[bitLength / 8];
    for (int i = 0; i < out.length; i++) {
      out[i] = (byte) (lanes[i / 8] >>> (8 * (i % 8)));
    }
    return out;
  }

  private void permute() {
    long[] a = lanes, c = new long[5], b = new long[25];
    for (int round = 0; round < 24; round++) {
      for (int x = 0; x < 5; x++) {
        c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
      }
      for (int x = 0; x < 5; x++) {
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 25; y += 5) {
          a[x + y] ^= d;
        }
      }
      for (int x = 0; x < 5; x++) {
        for (int y = 0; y < 5; y++) {
          b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROT[x + 5 * y]);
        }
      }
      for (int i = 0; i < 25; i++) {
        a[i] = b[i] ^ (~b[(i % 5 + 1) % 5 + i / 5 * 5] & b[(i % 5 + 2) % 5 + i / 5 * 5]);
      }
      a[0] ^= RC[round];
    }
  }
}
