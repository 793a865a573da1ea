/*
 * Fills a ByteTextBuffer with random bytes or with decoded base64.
 */
package PrilaTix;

import java.util.Base64;

class CryptoHelper {
  static void randomBytes(ByteTextBuffer out, int count) {
    out.write(RandomBytes.generate(count), count);
  }

  /** Decodes base64 text into out. */
  static void decode(String text, ByteTextBuffer out) {
    // The MIME decoder skips line breaks and other non-alphabet characters.
    out.setBytes(Base64.getMimeDecoder().decode(text));
  }
}
