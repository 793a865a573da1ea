package PrilaTix;

import java.io.ByteArrayOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the streamed XML text in CBC mode with a random IV and ISO 10126 padding (XML Encryption
 * 5.2), and hands out CipherData with the base64 of IV || ciphertext.
 */
class DataEncryptor {
  private static final String[][] ALGORITHMS = {{"AES128", "aes128-cbc", "AES"}, {"AES192", "aes192-cbc", "AES"},
      {"AES256", "aes256-cbc", "AES"}, {"3DES", "tripledes-cbc", "DESede"}, {"DES", "des-cbc", "DES"}};
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private XmlProcessor owner;
  private Cipher cipher;

  /** The xmlenc URI suffix and the JCA name of an algorithm name. */
  static String[] algorithm(String name) {
    for (String[] a : ALGORITHMS) {
      if (a[0].equalsIgnoreCase(name)) {
        return new String[] {a[1], a[2]};
      }
    }
    throw new XmlEncryptionException(602, "Unsupported encryption algorithm: " + name + ".");
  }

  void start(XmlProcessor owner, ByteData key, String alg) {
    this.owner = owner;
    String jce = algorithm(alg)[1];
    try {
      cipher = Cipher.getInstance(jce + "/CBC/ISO10126Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), jce));
    } catch (Exception e) {
      throw new AsnException(e, 220, "Unknown crypto error: " + AsnException.messageOf(e));
    }
    out.reset();
    out.writeBytes(cipher.getIV());
  }

  void write(String xml) {
    byte[] b = cipher.update(TextEncoding.getBytes(xml));
    if (b != null) {
      out.writeBytes(b);
    }
  }

  void finish() {
    try {
      out.writeBytes(cipher.doFinal());
    } catch (Exception e) {
      throw new AsnException(e, 220, "Unknown crypto error: " + AsnException.messageOf(e));
    }
    owner.onOutput(0, "<xenc:CipherData><xenc:CipherValue>" + TextEncoding.toBase64(out.toByteArray(), false)
        + "</xenc:CipherValue></xenc:CipherData>");
  }
}
