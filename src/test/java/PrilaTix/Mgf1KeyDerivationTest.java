/*
 * Checks Mgf1KeyDerivation output against fixed hex vectors, first with the default hash and then
 * after switching to SHA256. It also checks which exception each bad argument raises. mgf encodes
 * the seed with the platform default charset and hex-formats the result, so n requested bytes give
 * 2n hex digits.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class Mgf1KeyDerivationTest {
  static String mgf(Mgf1KeyDerivation m, String seed, int len) throws Exception {
    return HexFormat.of().formatHex(m.deriveBytes(seed.getBytes(), len));
  }

  @Test
  void mgf1Vectors() throws Exception {
    Mgf1KeyDerivation m = new Mgf1KeyDerivation();
    assertEquals("1ac907", mgf(m, "foo", 3));
    assertEquals("bc0c655e016bc2931d85a2e675181adcef7f581f76df2739da74faac41627be2f7f415c89e983fd0ce80ced9878641cb4876",
        mgf(m, "bar", 50));
    // The same seed and length now give different bytes, so the hash name set here changes the
    // derivation.
    m.setHashAlgorithm("SHA256");
    assertEquals("382576a7841021cc28fc4c0948753fb8312090cea942ea4c4e735d10dc724b155f9f6069f289d61daca0cb814502ef04eae1",
        mgf(m, "bar", 50));
  }

  @Test
  void badArguments() throws Exception {
    Mgf1KeyDerivation m = new Mgf1KeyDerivation();
    // Null-argument messages end with the parameter name: rgbSeed here, and value for
    // setHashAlgorithm.
    assertTrue(assertThrows(NullArgumentException.class, () -> m.deriveBytes(null, 3)).getMessage().endsWith("rgbSeed"));
    assertThrows(IndexOutOfBoundsException.class, () -> m.deriveBytes(new byte[1], -1));
    assertTrue(assertThrows(NullArgumentException.class, () -> m.setHashAlgorithm(null)).getMessage().endsWith("value"));
    // The setter accepts an unknown hash name; the failure comes only when deriveBytes runs.
    m.setHashAlgorithm("NOHASH");
    assertThrows(HashAlgorithmException.class, () -> m.deriveBytes(new byte[1], 3));
  }
}
