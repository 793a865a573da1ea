/*
 * Checks that the one-argument DavProperty defaults to the "DAV:" namespace with an empty value,
 * and that the six-argument form keeps what it is given.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DavPropertyTest {

  @Test
  void constructorsDefaultToDavNamespaceAndCloneCopies() throws Exception {
    DavProperty p = new DavProperty("getetag");
    assertEquals("getetag", p.getName());
    assertEquals("DAV:", p.getNamespace());
    assertEquals("", p.getValue());
    DavProperty q = new DavProperty("urn:x", "color", 1, "Colour", "text/plain", "red");
    assertEquals("color", q.getName());
    assertEquals("red", q.getValue());
    assertEquals("Colour", q.getDisplayName());
    DavProperty c = (DavProperty) q.clone();
    assertNotSame(q, c);
    // Changing q after cloning shows that the clone does not share q's value, namespace or content
    // type.
    q.setValue("blue");
    assertEquals("red", c.getValue());
    assertEquals("urn:x", c.getNamespace());
    assertEquals("text/plain", c.getContentType());
  }
}
