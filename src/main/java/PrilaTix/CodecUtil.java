package PrilaTix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/** Byte and text conversions of the random generator and the MIC stream. */
final class CodecUtil {
  private CodecUtil() {
  }

  static byte[] subBytes(byte[] bytes, int offset, int length) {
    return Arrays.copyOfRange(bytes, offset, offset + length);
  }

  static byte[] encodeString(String text, String charset) {
    return text.getBytes(Charset.forName(charset));
  }

  /** The text as Latin-1 bytes. */
  static byte[] stringToBytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** A copy of the bytes, reversed when asked. */
  static byte[] convert(byte[] bytes, boolean reverse) {
    byte[] out = bytes.clone();
    for (int i = 0; reverse && i < out.length / 2; i++) {
      byte t = out[i];
      out[i] = out[out.length - 1 - i];
      out[out.length - 1 - i] = t;
    }
    return out;
  }

  static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  /** Base64 text of a MIC value. */
  static String encodeMic(byte[] digest) {
    return Base64.getEncoder().encodeToString(digest);
  }
}
