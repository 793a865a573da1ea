/*
 * Checks the library's ciphers against fixed output and against the JDK's javax.crypto
 * implementations. The ciphers are RC4 for arrays and streams with running digests, RSA key pairs
 * with PKCS#1 padding, AES, Blowfish and XTEA across modes, and the DES encryptor. Modes 1 to 4
 * line up with CBC, ECB, OFB and CFB, as the name table in the AES test shows. Padding 1 matches
 * PKCS5Padding, and padding 0 is used only on input of exactly one block.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CipherTest {
  static final HexFormat HEX = HexFormat.of();
  static final byte[] HELLO = "hello".getBytes(StandardCharsets.US_ASCII);

  /**
   * Returns n bytes holding 0 up to n - 1, used for keys, IVs and test text.
   */
  static byte[] seq(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      b[i] = (byte) i;
    }
    return b;
  }

  /**
   * Runs the whole array through one final call and returns lowercase hex, ready to compare with a
   * fixed vector.
   */
  static String run(CryptoTransform t, byte[] data) {
    return HEX.formatHex(t.transformFinalBlock(data, 0, data.length));
  }

  /**
   * The key algorithm is the part of the transformation before the first slash, for example AES
   * from AES/CBC/PKCS5Padding. A null IV is for ECB, which takes none.
   */
  static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher c = Cipher.getInstance(transformation);
    SecretKeySpec k = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
    if (iv == null) {
      c.init(Cipher.ENCRYPT_MODE, k);
    } else {
      c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
    }
    return c.doFinal(data);
  }

  @Test
  void rc4ArraysAndStreamWithChecksums() throws Exception {
    byte[] key = "Secret".getBytes(StandardCharsets.US_ASCII);
    byte[] text = "Attack at dawn".getBytes(StandardCharsets.US_ASCII);
    byte[] enc = Rc4Cipher.encrypt(text, key);
    assertEquals("45a01f645fc35b383552544b9bf5", HEX.formatHex(enc));
    assertArrayEquals(text, Rc4Cipher.decrypt(enc, key));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The second slot is null. Only the MD5 slot is checked, and it hashes the header plus the
    // plaintext rather than the ciphertext.
    HashAlgorithm[] sums = {new Md5Digest(), null};
    Rc4Cipher.encryptStream("hdr".getBytes(), new ByteArrayInputStream(text), out, key, sums);
    // All 17 output bytes, 3 of header then 14 of text, pass through the cipher as one keystream.
    assertEquals("6cb0194448dc1a3a2a52515eccffd8e55c", HEX.formatHex(out.toByteArray()));
    assertArrayEquals(MessageDigest.getInstance("MD5").digest("hdrAttack at dawn".getBytes()), sums[0].getHash());

    out.reset();
    // With an empty header and no digests, the stream gives the same bytes as the array encrypt.
    Rc4Cipher.encryptStream(new byte[0], new ByteArrayInputStream(text), out, key, new HashAlgorithm[0]);
    assertArrayEquals(enc, out.toByteArray());
    ByteArrayOutputStream back = new ByteArrayOutputStream();
    Rc4Cipher.decryptStream(new ByteArrayInputStream(enc), back, key);
    assertArrayEquals(text, back.toByteArray());
  }

  @Test
  void rsaRoundTripCrossCheckedWithJdk() throws Exception {
    RsaCipher rsa = (RsaCipher) RsaCipher.getInstance("RSA");
    // true asks for a pair that includes the private exponent; the later false call yields a
    // public key only.
    RsaKey key = rsa.generateKeyPair(true);
    byte[] enc = rsa.encrypt(HELLO);
    assertArrayEquals(HELLO, rsa.decrypt(enc));

    KeyFactory kf = KeyFactory.getInstance("RSA");
    Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(Cipher.DECRYPT_MODE, kf.generatePrivate(new RSAPrivateKeySpec(key.modulus, key.privateExponent)));
    // The JDK's PKCS#1 RSA decrypts this output with the same modulus and private exponent, and
    // the reverse direction is checked next.
    assertArrayEquals(HELLO, jdk.doFinal(enc));
    jdk.init(Cipher.ENCRYPT_MODE, kf.generatePublic(new RSAPublicKeySpec(key.modulus, key.publicExponent)));
    assertArrayEquals(HELLO, rsa.decrypt(jdk.doFinal(HELLO)));

    RsaKey publicOnly = rsa.generateKeyPair(false);
    assertNull(publicOnly.privateExponent);
    rsa.setKey(publicOnly);
    // With only the public part set, decrypting throws.
    assertThrows(AlgorithmException.class, () -> rsa.decrypt(enc));
    AlgorithmException e = assertThrows(AlgorithmException.class, () -> RsaCipher.getInstance("DSA"));
    assertEquals("RSA implementation DSA is not supported.", e.getMessage());
  }

  @Test
  void aesVectorsAndJdk() throws Exception {
    AesCipher aes = new AesCipher();
    byte[] key = seq(32), iv = new byte[16];
    // Mode 2 with padding 0 is ECB on exactly one block, so the result can be matched to a fixed
    // vector.
    aes.setMode(2);
    aes.setPadding(0);
    assertEquals("8ea2b7ca516745bfeafc49904b496089",
        run(aes.createEncryptor(key, null), HEX.parseHex("00112233445566778899aabbccddeeff")));
    aes.setMode(1);
    aes.setPadding(1);
    assertEquals("91684487c34c3456eb4e901cef884a1e", run(aes.createEncryptor(key, iv), HELLO));
    byte[] text = seq(40);
    // Each mode is compared with the JDK using PKCS5 padding over 40 bytes, which ends part-way
    // through a 16-byte block. ECB gets no IV.
    for (int mode = 1; mode <= 4; mode++) {
      aes.setMode(mode);
      byte[] enc = aes.createEncryptor(key, iv).transformFinalBlock(text, 0, 40);
      String name = new String[] {"CBC", "ECB", "OFB", "CFB"}[mode - 1];
      assertArrayEquals(jdk("AES/" + name + "/PKCS5Padding", key, mode == 2 ? null : iv, text), enc, name);
      assertArrayEquals(text, aes.createDecryptor(key, iv).transformFinalBlock(enc, 0, enc.length), name);
    }
    // A 20-byte key is rejected.
    assertThrows(AlgorithmException.class, () -> aes.setKey(new byte[20]));
  }

  @Test
  void blowfishVectorsAndStreamingDecrypt() throws Exception {
    BlowfishCipher blowfish = new BlowfishCipher();
    blowfish.setMode(2);
    blowfish.setPadding(0);
    assertEquals("4ef997456198dd78", run(blowfish.createEncryptor(new byte[8], null), new byte[8]));
    blowfish.setMode(1);
    blowfish.setPadding(1);
    byte[] key = seq(16), iv = new byte[8];
    assertEquals("3ca832ac13ed5555", run(blowfish.createEncryptor(key, iv), HELLO));
    byte[] text = seq(21);
    byte[] enc = jdk("Blowfish/CBC/PKCS5Padding", key, iv, text);
    assertArrayEquals(enc, blowfish.createEncryptor(key, iv).transformFinalBlock(text, 0, 21));
    CryptoTransform dec = blowfish.createDecryptor(key, iv);
    byte[] out = new byte[24];
    // Decrypting 16 and then 8 bytes returns 16 in total; the last block is held back so its
    // padding can be stripped. The final call gives the remaining 21 - 16 = 5 bytes.
    int n = dec.transformBlock(enc, 0, 16, out, 0);
    n += dec.transformBlock(enc, 16, 8, out, n);
    byte[] last = dec.transformFinalBlock(enc, 0, 0);
    assertEquals(16, n);
    System.arraycopy(last, 0, out, n, last.length);
    assertArrayEquals(text, java.util.Arrays.copyOf(out, 21));
    // Flipping one bit of the last ciphertext byte spoils the padding, so the final call throws.
    enc[23] ^= 1;
    assertThrows(CryptoException.class, () -> blowfish.createDecryptor(key, iv).transformFinalBlock(enc, 0, 24));
    // A 57-byte key is rejected.
    assertThrows(CryptoException.class, () -> blowfish.setKey(new byte[57]));
  }

  @Test
  void xteaVectorAndRoundTrip() throws Exception {
    XteaCipher xtea = new XteaCipher();
    byte[] key = seq(16), iv = seq(8);
    xtea.setMode(2);
    xtea.setPadding(0);
    // Mode 2 with padding 0 on the eight bytes ABCDEFGH is checked against a fixed vector.
    assertEquals("497df3d072612cb5", run(xtea.createEncryptor(key, null), "ABCDEFGH".getBytes()));
    for (int mode = 1; mode <= 4; mode++) {
      xtea.setMode(mode);
      xtea.setPadding(1);
      // Every mode must give back the 5-byte text with padding on.
      byte[] enc = xtea.createEncryptor(key, iv).transformFinalBlock(HELLO, 0, 5);
      assertArrayEquals(HELLO, xtea.createDecryptor(key, iv).transformFinalBlock(enc, 0, enc.length));
    }
  }

  @Test
  void desEngineMatchesJdk() throws Exception {
    byte[] key = HEX.parseHex("133457799bbcdff1"), iv = seq(8), text = seq(13);
    // DesEncryptor takes key, IV, mode and padding directly. Mode 2 with padding 0 on one block
    // gives a fixed vector.
    assertEquals("85e813540f0ab405", run(new DesEncryptor(key, null, 2, 0), HEX.parseHex("0123456789abcdef")));
    assertArrayEquals(jdk("DES/CBC/PKCS5Padding", key, iv, text), new DesEncryptor(key, iv, 1, 1).transformFinalBlock(text, 0, 13));
    // A mode number above 4 is rejected in the constructor.
    CryptoException e = assertThrows(CryptoException.class, () -> new DesEncryptor(key, iv, 5, 1));
    assertEquals("Unsupported cipher mode 5.", e.getMessage());
  }
}
