package PrilaTix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

class TextEncoding {
  static byte[] getBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Base64, in 76-character lines when wrap is set. */
  static String toBase64(byte[] b, boolean wrap) {
    return (wrap ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(b);
  }
}
