package PrilaTix;

import java.security.SecureRandom;
import java.util.Base64;

class CryptoHelper {
  private static final SecureRandom RANDOM = new SecureRandom();

  static void randomBytes(HashBuffer out, int count) {
    byte[] b = new byte[count];
    RANDOM.nextBytes(b);
    out.write(b, count);
  }

  /** Decodes base64 text into out. */
  static void decode(String text, HashBuffer out) {
    out.setBytes(Base64.getMimeDecoder().decode(text));
  }
}
