package PrilaTix;

import java.nio.charset.StandardCharsets;

/** Helpers of HMAC and mask generation: keys from passwords and hashes. */
public final class CryptoSupport {
  private CryptoSupport() {
  }

  /** The password's UTF-8 bytes as key material. */
  public static KeyMaterial fromPassword(String password) {
    // A null password fails with NullPointerException.
    return new KeyMaterial(password.getBytes(StandardCharsets.UTF_8));
  }

  public static HashFunction createHash(String name) throws HashAlgorithmException {
    return new HashFunction(name);
  }

  public static int getHashSize(HashFunction hash) {
    // Converts the size from bytes to bits: a 32-byte hash gives 256.
    return hash.getSize() * 8;
  }

  public static byte[] finishHash(HashFunction hash) {
    return hash.getValue();
  }
}
