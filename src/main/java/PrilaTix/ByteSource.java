/*
 * Reads length-prefixed SSH blocks one after another from a byte array, advancing a private
 * position.
 */
package PrilaTix;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads SSH wire-format blocks: a uint32 length, then that many bytes (strings, mpints).
 */
class ByteSource {
  private final byte[] data;
  private int pos;

  ByteSource(byte[] data) {
    this.data = data;
  }

  byte[] readBlock() throws IOException {
    if (data.length - pos < 4) {
      throw new IOException("Unexpected end of data.");
    }
    // The first byte is widened to long, so lengths up to 2^32-1 stay positive. Bytes 00 00 00 03
    // 61 62 63 give a 3-byte block and leave pos at 7.
    long len = (data[pos] & 0xFFL) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    pos += 4;
    // The check comes before the int casts below, so an oversized length fails here instead of
    // wrapping.
    if (len > data.length - pos) {
      throw new IOException("Unexpected end of data.");
    }
    pos += (int) len;
    return Arrays.copyOfRange(data, pos - (int) len, pos);
  }
}
