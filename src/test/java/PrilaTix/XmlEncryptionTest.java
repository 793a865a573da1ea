/*
 * Encrypts parts of an XML text with EncryptedDataXmlWriter and proves the result by decrypting it
 * with the JDK's own Cipher. The encrypt helper sets the algorithm and OAEP choice on an
 * XmlProcessor, passes the key as ByteData along with the target specs, and returns the rewritten
 * text. The parse helper reads that text namespace-aware, so the tests can find elements in the
 * XML Encryption namespace. Tests cover each symmetric algorithm with a given key, a random key
 * wrapped with an RSA certificate, and the error codes for a missing element or key.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlEncryptionTest {
  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

  /**
   * Pass cert as null when a key is given; with an empty key and a certificate, the writer makes
   * its own key, as the RSA test shows.
   */
  private static String encrypt(String xml, String alg, boolean useOaep, byte[] key, CertificateData cert, EncryptedElementSpec... specs) {
    XmlProcessor owner = new XmlProcessor(null, new Object());
    owner.algorithm = alg;
    owner.useOaep = useOaep;
    EncryptedDataXmlWriter w = new EncryptedDataXmlWriter();
    w.inputText = xml;
    ByteData k = new ByteData();
    k.setBytes(key);
    w.generate(owner, new Vector<>(Arrays.asList(specs)), k, cert, new ValueList(), new ValueList());
    return w.getOutputText();
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private static String cipherValue(Document d, int i) {
    // i counts CipherValue elements in document order; when an EncryptedKey is present, its value
    // comes first at 0 and the data's value at 1.
    return d.getElementsByTagNameNS(XENC, "CipherValue").item(i).getTextContent();
  }

  /** CBC decryption with the JDK; the IV leads the value, ISO 10126 padding. */
  private static String decrypt(String jce, byte[] key, String value) throws Exception {
    byte[] all = Base64.getDecoder().decode(value);
    // The IV is one block long: 16 bytes for AES and 8 for DESede.
    int iv = jce.equals("AES") ? 16 : 8;
    // NoPadding is used because the ISO 10126 padding is stripped by hand below.
    Cipher c = Cipher.getInstance(jce + "/CBC/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, jce), new IvParameterSpec(all, 0, iv));
    byte[] p = c.doFinal(all, iv, all.length - iv);
    // The last byte gives the number of pad bytes to drop: for the 6-byte text secret in one
    // 16-byte AES block it is 10, which leaves 6 bytes.
    return new String(p, 0, p.length - (p[p.length - 1] & 0xFF), StandardCharsets.UTF_8);
  }

  @Test
  void elementIsReplacedByEncryptedDataForEachAlgorithm() throws Exception {
    // Each row holds the name given to the writer, the algorithm URI suffix, the JCE cipher name
    // and the key length in bytes.
    String[][] algs = {{"AES128", "aes128-cbc", "AES", "16"}, {"AES192", "aes192-cbc", "AES", "24"},
        {"AES256", "aes256-cbc", "AES", "32"}, {"3DES", "tripledes-cbc", "DESede", "24"}};
    for (String[] a : algs) {
      byte[] key = new byte[Integer.parseInt(a[3])];
      Arrays.fill(key, (byte) 7);
      String out = encrypt("<a xmlns=\"urn:d\"><b x=\"1\">secret &amp; <c/></b><d>keep</d></a>", a[0], false, key, null,
          new EncryptedElementSpec("/a/b", 0, "ed1", ""));
      Document d = parse(out);
      Element ed = (Element) d.getElementsByTagNameNS(XENC, "EncryptedData").item(0);
      assertEquals("a", ((Element) ed.getParentNode()).getTagName(), out);
      assertEquals(XENC + "Element", ed.getAttribute("Type"));
      assertEquals("ed1", ed.getAttribute("Id"));
      assertEquals(XENC + a[1], ((Element) ed.getElementsByTagNameNS(XENC, "EncryptionMethod").item(0)).getAttribute("Algorithm"));
      assertEquals("keep", d.getElementsByTagName("d").item(0).getTextContent());
      assertEquals(0, d.getElementsByTagName("b").getLength());
      // The plaintext is b serialized again, with the empty c written as an open and close tag and
      // &amp; still escaped.
      assertEquals("<b x=\"1\">secret &amp; <c></c></b>", decrypt(a[2], key, cipherValue(d, 0)));
    }
  }

  @Test
  void contentWithRsaEncryptedRandomKey(@TempDir Path dir) throws Exception {
    Path ks = dir.resolve("ks.p12");
    // keytool from the running JDK makes a 2048-bit RSA key pair in a PKCS12 store; a nonzero exit
    // code fails the test with the tool's output.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", ks.toString(), "-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
    assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(ks.toFile()), "secret1".toCharArray());
    CertificateData cert = new CertificateData(store.getCertificate("k").getEncoded());
    PrivateKey priv = (PrivateKey) store.getKey("k", "secret1".toCharArray());

    for (String[] alg : new String[][] {{"AES192", "AES"}, {"3DES", "DESede"}}) {
      for (boolean oaep : new boolean[] {true, false}) {
        String out = encrypt("<a><b>secret</b></a>", alg[0], oaep, new byte[0], cert,
            new EncryptedElementSpec("/a/b", 1, "", ""));
        Document d = parse(out);
        Element ed = (Element) d.getElementsByTagNameNS(XENC, "EncryptedData").item(0);
        assertEquals("b", ((Element) ed.getParentNode()).getTagName());
        assertEquals(XENC + "Content", ed.getAttribute("Type"));
        Element ek = (Element) ed.getElementsByTagNameNS(XENC, "EncryptedKey").item(0);
        assertEquals(XENC + (oaep ? "rsa-oaep-mgf1p" : "rsa-1_5"),
            ((Element) ek.getElementsByTagNameNS(XENC, "EncryptionMethod").item(0)).getAttribute("Algorithm"));
        // The padding must match the method URI: OAEP with SHA-1 and MGF1 for rsa-oaep-mgf1p, and
        // PKCS#1 v1.5 for rsa-1_5.
        Cipher rsa = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, priv);
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(cipherValue(d, 0)));
        // AES192 and 3DES both take 24-byte keys, so the random key is 24 bytes either way.
        assertEquals(24, key.length);
        assertEquals("secret", decrypt(alg[1], key, cipherValue(d, 1)));
      }
    }
  }

  @Test
  void missingElementAndMissingKeyAreReported() {
    XmlEncryptionException e = assertThrows(XmlEncryptionException.class, () -> encrypt("<a><b/></a>", "AES128", false,
        new byte[16], null, new EncryptedElementSpec("/a/x", 0, "", "")));
    // An XPath that matches no element gives code 610.
    assertEquals(610, e.getCode());
    e = assertThrows(XmlEncryptionException.class, () -> encrypt("<a><b/></a>", "AES128", false,
        new byte[0], null, new EncryptedElementSpec("/a/b", 0, "", "")));
    // An empty key with no certificate gives code 612.
    assertEquals(612, e.getCode());
  }
}
