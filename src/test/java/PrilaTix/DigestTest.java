/*
 * Feeds known inputs through the MD5, SHA-224, SHA-512/256, SHA3-384 and HMAC-MD5 classes and
 * compares the hex of each result with fixed digests or with the JDK's MessageDigest. hash() ends
 * each run with finish, and the tests then reuse the same object for the next input. The clone
 * checks take a copy mid-stream and finish the copy and the original separately.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class DigestTest {
  /**
   * finish absorbs the last bytes and closes the digest, after which getHash holds the result;
   * HexFormat.of() gives lowercase hex to match the expected strings.
   */
  static String hash(HashAlgorithm h, byte[] data) {
    h.finish(data, 0, data.length);
    return HexFormat.of().formatHex(h.getHash());
  }

  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  @Test
  void md5Rfc1321() {
    Md5Digest md5 = new Md5Digest();
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", hash(md5, new byte[0]));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", hash(md5, ascii("abc")));
    byte[] a = new byte[1000];
    Arrays.fill(a, (byte) 'a');
    // 999 update calls of 1000 bytes plus the 1000 passed to finish make one million 'a' bytes in
    // a single digest, after the "abc" run has been finished.
    for (int i = 0; i < 999; i++) {
      md5.update(a, 0, a.length, null, 0);
    }
    assertEquals("7707d6ae4e027c70eea2a935c2296f21", hash(md5, a));
  }

  @Test
  void sha224CloneMidStream() throws Exception {
    Sha224Digest sha = new Sha224Digest();
    assertEquals("d14a028c2a3a2bc9476102bb288234c415a2b01f828ea62ac5b3e42f", hash(sha, new byte[0]));
    sha.update(ascii("ab"), 0, 2, null, 0);
    // The copy starts from the state after "ab", so finishing it with "c" must give the digest of
    // "abc".
    Sha224Digest copy = (Sha224Digest) sha.clone();
    assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", hash(copy, ascii("c")));
    // Finishing the copy must leave the original untouched: "ab" then "x" must equal a fresh
    // digest of "abx".
    assertEquals(hash(new Sha224Digest(), ascii("abx")), hash(sha, ascii("x")));
  }

  @Test
  void sha512t256AndSha3() throws Exception {
    Sha512t256Digest sha = new Sha512t256Digest();
    sha.update(ascii("a"), 0, 1, null, 0);
    Sha512t256Digest copy = (Sha512t256Digest) sha.clone();
    assertEquals("53048e2681941ef99b2e29b76b4c7dabe4c2d0c634fc6d46e0e2f13107e7af23", hash(copy, ascii("bc")));
    // Copy and original each get "a" then "bc" and must agree, so finishing the copy does not
    // disturb the original.
    assertEquals("53048e2681941ef99b2e29b76b4c7dabe4c2d0c634fc6d46e0e2f13107e7af23", hash(sha, ascii("bc")));
    // DefaultParams is checked as a SHA3-384 digest, first against a fixed value, then against the
    // JDK for 300 zero bytes, which span several input blocks.
    DefaultParams sha3 = new DefaultParams();
    assertEquals("ec01498288516fc926459f58e2c6ad8df9b473cb0fc08c2596da7cf0e49be4b298d88cea927ac7f539f1edf228376d25",
        hash(sha3, ascii("abc")));
    byte[] big = new byte[300];
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA3-384").digest(big)), hash(sha3, big));
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512/256").digest(big)), hash(sha, big));
    // With 119 bytes, the padding byte and the 16-byte length need 136 bytes, more than the
    // 128-byte SHA-512 block, so the length spills into a second block.
    byte[] lengthInNextBlock = Arrays.copyOf(big, 119);
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512/256").digest(lengthInNextBlock)),
        hash(sha, lengthInNextBlock));
  }

  @Test
  void hmacMd5Rfc2202() {
    byte[] key = new byte[16];
    Arrays.fill(key, (byte) 0x0b);
    assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hash(new Md5Hmac(key), ascii("Hi There")));
    Md5Hmac hmac = new Md5Hmac(key);
    // setPassword replaces the key given to the constructor, so this case runs with "Jefe" as the
    // key.
    hmac.setPassword("Jefe");
    assertEquals("750c783e6ab0b503eaa86e310a5db738", hash(hmac, ascii("what do ya want for nothing?")));
  }
}
