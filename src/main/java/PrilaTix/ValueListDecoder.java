package PrilaTix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads a run of DER elements into a list of their values.
 */
class ValueListDecoder {
  /** format 0: values as UTF-8 text; 1: values as byte arrays. */
  static Vector decode(byte[] data, int off, int format) {
    Vector values = new Vector();
    while (off < data.length) {
      int[] h = AsnWriter.header(data, off, data.length);
      off = h[1] + h[2];
      byte[] v = Arrays.copyOfRange(data, h[1], off);
      values.add(format == 0 ? new String(v, StandardCharsets.UTF_8) : v);
    }
    return values;
  }
}
