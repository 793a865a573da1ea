/*
 * Holds one RsaKey, set by setKey or by generateKeyPair, and turns it into a JDK key on each
 * encrypt or decrypt call. Encryption uses the modulus and public exponent, and decryption uses
 * the modulus and private exponent. Any JDK failure is rethrown as an AlgorithmException carrying
 * the message from CryptoException.messageOf.
 */
package PrilaTix;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

/** RSA with PKCS#1 v1.5 padding, run by the JDK; 2048-bit generated keys. */
public class DefaultRsaCipher extends RsaCipher {
  private RsaKey key;

  @Override
  public byte[] encrypt(byte[] plaintext) throws AlgorithmException {
    return run(Cipher.ENCRYPT_MODE, plaintext);
  }

  @Override
  public byte[] decrypt(byte[] ciphertext) throws AlgorithmException {
    // A key without a private exponent cannot decrypt, so it is refused before any JDK call.
    if (key == null || key.privateExponent == null) {
      throw new AlgorithmException("No private key is set.");
    }
    return run(Cipher.DECRYPT_MODE, ciphertext);
  }

  /** Generates a key pair, sets it and returns it (without the private part unless asked). */
  @Override
  public RsaKey generateKeyPair(boolean generatePrivate) throws AlgorithmException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      java.security.KeyPair pair = generator.generateKeyPair();
      BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
      BigInteger e = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
      // The full key is stored even when only the public half is returned, so this object can
      // still decrypt.
      key = new RsaKey(n, e, ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent());
      return generatePrivate ? key : new RsaKey(n, e, null);
    } catch (Exception ex) {
      throw new AlgorithmException(CryptoException.messageOf(ex));
    }
  }

  @Override
  public void setKey(RsaKey key) throws AlgorithmException {
    this.key = key;
  }

  private byte[] run(int mode, byte[] data) throws AlgorithmException {
    if (key == null) {
      throw new AlgorithmException("No key is set.");
    }
    try {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      // Keys are rebuilt from their numbers on every call; nothing on the JDK side is kept between
      // calls.
      Key k = mode == Cipher.ENCRYPT_MODE
          ? factory.generatePublic(new RSAPublicKeySpec(key.modulus, key.publicExponent))
          : factory.generatePrivate(new RSAPrivateKeySpec(key.modulus, key.privateExponent));
      // PKCS#1 v1.5 padding limits plaintext to the modulus size minus 11 bytes, which is 245
      // bytes for a 2048-bit key.
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(mode, k);
      return cipher.doFinal(data);
    } catch (Exception ex) {
      throw new AlgorithmException(CryptoException.messageOf(ex));
    }
  }
}
