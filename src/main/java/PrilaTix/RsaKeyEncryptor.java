/*
 * Encrypts a byte array with a certificate's RSA public key: setCertificate and setInputData must
 * come before encrypt, the OAEP settings only matter once setUseOaep(true) is called, and the
 * ciphertext is read back with getOutputData.
 */
package PrilaTix;

import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Encrypts a key with the RSA public key of a certificate: PKCS#1 v1.5, or OAEP with the given
 * digest, MGF1 hash and parameters.
 */
class RsaKeyEncryptor {
  private PublicKey key;
  private boolean useOaep;
  private byte[] input, output;
  /**
   * Both hashes start as SHA-1 and the OAEP label starts empty, so OAEP with no further setters
   * uses SHA-1 for the digest and for MGF1 with an empty label.
   */
  private String mgfHash = "SHA-1", digest = "SHA-1";
  private byte[] oaepParams = new byte[0];

  RsaKeyEncryptor(Object listener, Object owner) {
  }

  void setCertificate(CertificateData cert) {
    key = cert.getPublicKey();
  }

  void setUseOaep(boolean useOaep) {
    this.useOaep = useOaep;
  }

  void setInputData(byte[] input) {
    this.input = input;
  }

  void setHashName(String name) {
    mgfHash = XmlProcessor.hashAlgorithmId(name);
  }

  void setHashAlgorithm(String id) {
    digest = id;
  }

  /** The OAEP parameters, base64. */
  void setOaepParams(String base64) {
    oaepParams = Base64.getMimeDecoder().decode(base64);
  }

  void encrypt() {
    try {
      Cipher c = Cipher.getInstance(useOaep ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding");
      if (useOaep) {
        c.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(mgfHash), new PSource.PSpecified(oaepParams)));
      } else {
        c.init(Cipher.ENCRYPT_MODE, key);
      }
      output = c.doFinal(input);
    } catch (Exception e) {
      // Any failure, such as a missing provider or input too long for the key, is rethrown as an
      // AsnException with code 220.
      throw new AsnException(e, 220, "Unknown crypto error: " + AsnException.messageOf(e));
    }
  }

  byte[] getOutputData() {
    return output;
  }
}
