/*
 * Wraps a JDK MessageDigest chosen by a loosely written name; init resets, update feeds bytes,
 * finish returns the hash and resets.
 */
package PrilaTix;

import java.security.MessageDigest;

/** Message digest by name ("md5", "sha1", "sha-256", "SHA256", ...), run by the JDK. */
public class MessageDigester {
  private final MessageDigest digest;

  public MessageDigester(String name) throws HashAlgorithmException {
    try {
      // Normalises SHA names: "sha256" and "sha-256" become "SHA-256", "sha1" becomes "SHA-1";
      // other names are only uppercased.
      digest = MessageDigest.getInstance(name.toUpperCase().replaceAll("^SHA-?(?=\\d{1,3}(/|$))", "SHA-"));
    } catch (Exception e) {
      throw new HashAlgorithmException("Unknown hash algorithm: " + name);
    }
  }

  public void init() {
    digest.reset();
  }

  public void update(byte[] data) {
    digest.update(data);
  }

  public void update(byte[] data, int offset, int length) {
    digest.update(data, offset, length);
  }

  public byte[] finish() {
    return digest.digest();
  }

  public int getSize() {
    return digest.getDigestLength();
  }
}
