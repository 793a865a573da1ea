/*
 * Selects the process-wide crypto provider by name, class name or flag, and checks which
 * algorithms it lists and creates.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CryptoProviderTest {
  /** A provider loaded by class name. */
  public static class Named extends DefaultCryptoProvider {
    @Override
    public String getProviderName() {
      return "named";
    }
  }

  /**
   * The provider is static state, so each test ends by resetting it with an empty name.
   */
  @AfterEach
  void restore() {
    CryptoProvider.setProvider("");
  }

  @Test
  void defaultProviderListsAndCreates() throws Exception {
    CryptoProvider.setProvider("/N SOFTWARE default crypto provider");
    CryptoProvider p = CryptoProvider.getProvider();
    assertInstanceOf(DefaultCryptoProvider.class, p);
    // Names match regardless of case, as sha-224 and BLOWFISH show.
    assertTrue(p.hasHashAlgorithm("sha-224") && p.hasAsymmetricAlgorithm("rsa") && p.hasSymmetricAlgorithm("aes") && p.hasSymmetricCipher("BLOWFISH") && p.hasKeyDerivation("mgf1"));
    assertFalse(p.hasHashAlgorithm("SHA-1"));
    HashAlgorithm md5 = p.getHashAlgorithm("md5");
    // finish hashes bytes 0 to 3 of abc, all three, before getHash reads the digest.
    md5.finish("abc".getBytes(), 0, 3);
    assertEquals("900150983cd24fb0d6963f7d28e17f72", java.util.HexFormat.of().formatHex(md5.getHash()));
    assertInstanceOf(Sha224Digest.class, p.getHashAlgorithm("SHA-224"));
    assertInstanceOf(DefaultRsaCipher.class, p.getAsymmetricAlgorithm("rsa"));
    assertInstanceOf(AesCipher.class, p.getSymmetricAlgorithm("AES"));
    assertInstanceOf(BlowfishCipher.class, p.getSymmetricCipher("Blowfish"));
    assertInstanceOf(Mgf1KeyDerivation.class, p.getKeyDerivation("MGF1"));
    assertThrows(CryptoException.class, () -> p.getSymmetricAlgorithm("DES"));
  }

  @Test
  void namedProviderAndBadClass() {
    CryptoProvider.setProvider(Named.class.getName());
    assertEquals("named", CryptoProvider.getProvider().getProviderName());
    assertTrue(CryptoProvider.getProvider().hasHashAlgorithm("MD5"));
    // An unknown class name fails with code 202 and leaves the named provider in place.
    CryptoException e = assertThrows(CryptoException.class, () -> CryptoProvider.setProvider("x.Y"));
    assertEquals(202, e.getCode());
    assertTrue(e.getMessage().startsWith("Could not set default crypto provider: "));
    // A non-string argument leaves it in place too.
    CryptoProvider.setProvider(42);
    assertEquals("named", CryptoProvider.getProvider().getProviderName());
    // The flag set to true goes back to the default provider.
    CryptoProvider.setProviderByFlag(true);
    assertInstanceOf(DefaultCryptoProvider.class, CryptoProvider.getProvider());
  }
}
