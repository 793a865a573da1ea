/*
 * RC4 encryption and decryption through the JCE Cipher API, with one call for whole byte arrays
 * and streaming variants for large data. RC4 is a stream cipher, so decrypting with the same key
 * reverses encryption, and output length equals input length.
 */
package PrilaTix;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 encryption and decryption helpers for byte arrays and streams.
 */
public class Rc4Cipher {
  
  public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    return cipher.doFinal(data);
  }
  
  public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    return cipher.doFinal(data);
  }
  
  /**
   * The header is encrypted and written first. Each non-null hash is reset and fed the plaintext
   * header, then each chunk of plaintext read from the stream. Reading uses a 1 MiB buffer and
   * stops when read returns zero or -1. Once the cipher is finished, each hash is finished with
   * zero further bytes.
   */
  public static void encryptStream(byte[] header, InputStream input, OutputStream out, byte[] key, HashAlgorithm[] hashes) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    byte[] encrypted = cipher.update(header);
    if (encrypted != null) out.write(encrypted);
    for (int index = 0; index < hashes.length; ++index) {
      if (hashes[index] != null) {
        hashes[index].reset();
        hashes[index].update(header, 0, header.length, header, 0);
      }
    }
    byte[] data = new byte[1048576];
    int length = 0;
    while ((length = input.read(data)) > 0) {
      encrypted = cipher.update(data, 0, length);
      out.write(encrypted);
      for (int index = 0; index < hashes.length; ++index) {
        if (hashes[index] != null) {
          hashes[index].update(data, 0, length, data, 0);
        }
      }
    }
    encrypted = cipher.doFinal();
    out.write(encrypted);
    for (int index = 0; index < hashes.length; ++index) {
      if (hashes[index] != null) {
        hashes[index].finish(data, 0, 0);
      }
    }
  }
  
  /**
   * Reads in 1 MiB chunks until read returns zero or -1, writing each decrypted chunk before
   * calling doFinal.
   */
  public static void decryptStream(InputStream in, OutputStream output, byte[] key) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    byte[] data = new byte[1048576];
    int length = 0;
    while ((length = in.read(data)) > 0) {
      byte[] original = cipher.update(data, 0, length);
      output.write(original);
    }
    byte[] original = cipher.doFinal();
    output.write(original);
  }
  
  /**
   * Cipher.getBlockSize returns 0 for an algorithm that is not a block cipher, which RC4 is not.
   */
  public static int getBlockSize(byte[] key, byte[] data) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
    Cipher cipher = Cipher.getInstance("RC4");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    return cipher.getBlockSize();
  }

}
