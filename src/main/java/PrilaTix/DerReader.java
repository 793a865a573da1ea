package PrilaTix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Writes byte strings as DER OCTET STRINGs, or reads DER elements from a byte array.
 */
class DerReader {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private byte[] data;
  private int pos;

  DerReader() {
  }

  DerReader(byte[] data) {
    this.data = data;
  }

  void writeBytes(byte[] b) {
    byte[] e = AsnWriter.tlv(4, b, 0, b.length);
    out.write(e, 0, e.length);
  }

  byte[] toByteArray() {
    return out.toByteArray();
  }

  /** Returns the content of the next element. */
  byte[] readBytes() {
    int[] h = AsnWriter.header(data, pos, data.length);
    pos = h[1] + h[2];
    return Arrays.copyOfRange(data, h[1], pos);
  }

  /** Steps into the next element if it is constructed, else over it. */
  void skip() {
    int[] h = AsnWriter.header(data, pos, data.length);
    pos = (h[0] & 0x20) != 0 ? h[1] : h[1] + h[2];
  }
}
