package PrilaTix;

import java.security.SecureRandom;

/** Secure random bytes for keys and IVs. */
public final class RandomBytes {
  private static final SecureRandom RANDOM = new SecureRandom();

  private RandomBytes() {
  }

  public static byte[] generate(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
