/*
 * Checks the Basic proxy auth header built from user and password, the empty header without a
 * password, and the error for proxy auto-detection.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConnectionPropertiesTest {

  @Test
  void basicHeaderFromUserAndPassword() {
    assertEquals("Basic dXNlcjpwYXNz", new ConnectionProperties("proxy", 3128, "user", "pass").getAuthHeader());
  }

  @Test
  void emptyCredentialGivesNoHeader() {
    ConnectionProperties p = new ConnectionProperties("proxy", 3128, "user", "pass");
    // A null password alone is enough to turn the header into an empty string.
    p.setPassword(null);
    assertEquals("", p.getAuthHeader());
  }

  @Test
  void autoDetectIsError702() {
    CryptoException e = assertThrows(CryptoException.class, () -> new ConnectionProperties().setAutoDetectProxy(true));
    assertEquals(702, e.getCode());
    assertTrue(e.getMessage().contains("ConnectionProperties"));
  }
}
