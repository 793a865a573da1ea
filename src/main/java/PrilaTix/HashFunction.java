/*
 * Adapts the MessageDigester base to block calls. transformBlock feeds data and can copy it to an
 * output array, transformFinalBlock feeds the last block and keeps the digest for getValue, and
 * initialize restarts the state.
 */
package PrilaTix;

import java.util.Arrays;

/** A named hash with the .NET block calls (TransformBlock, TransformFinalBlock, Initialize). */
public class HashFunction extends MessageDigester {
  private byte[] value;

  public HashFunction(String name) throws HashAlgorithmException {
    super(name);
  }

  public int transformBlock(byte[] in, int offset, int length, byte[] out, int outOffset) {
    update(in, offset, length);
    if (out != null) {
      System.arraycopy(in, offset, out, outOffset, length);
    }
    return length;
  }

  public byte[] transformFinalBlock(byte[] in, int offset, int length) {
    update(in, offset, length);
    // getValue stays null until this runs.
    value = finish();
    return Arrays.copyOfRange(in, offset, offset + length);
  }

  public void initialize() {
    init();
  }

  public byte[] getValue() {
    return value;
  }
}
