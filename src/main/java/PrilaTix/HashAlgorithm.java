package PrilaTix;

import java.util.Arrays;

/**
 * Base of the hash objects (the .NET HashAlgorithm pattern): subclasses supply the
 * core update and final steps, this class the public feed/final calls.
 */
public abstract class HashAlgorithm {
  protected int digestBits;
  protected byte[] digestValue;

  public void reset() {
  }

  protected abstract void update(byte[] data, int offset, int length);

  protected abstract byte[] digest();

  /** Feeds a block and copies it to {@code out} when that is given. */
  public int update(byte[] in, int offset, int length, byte[] out, int outOffset) {
    update(in, offset, length);
    if (out != null && (out != in || outOffset != offset)) {
      System.arraycopy(in, offset, out, outOffset, length);
    }
    return length;
  }

  /** Feeds the last block, computes the hash (see getHash) and resets the state. */
  public byte[] finish(byte[] in, int offset, int length) {
    update(in, offset, length);
    digestValue = Arrays.copyOf(digest(), digestBits / 8);
    reset();
    return Arrays.copyOfRange(in, offset, offset + length);
  }

  public byte[] getHash() {
    return digestValue;
  }
}
