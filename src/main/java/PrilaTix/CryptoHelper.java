package PrilaTix;

import java.util.Base64;

class CryptoHelper {
  static void randomBytes(HashBuffer out, int count) {
    out.write(RandomBytes.generate(count), count);
  }

  /** Decodes base64 text into out. */
  static void decode(String text, HashBuffer out) {
    out.setBytes(Base64.getMimeDecoder().decode(text));
  }
}
