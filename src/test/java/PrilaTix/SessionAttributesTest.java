/*
 * Tests two things. The first is SessionAttributes over an HttpSession proxy backed by a
 * LinkedHashMap. The second is WebRequest parsing an XML response from a local HTTP server into a
 * map keyed by element path.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpSession;
import org.junit.jupiter.api.Test;

class SessionAttributesTest {

  @Test
  void namesAndValuesComeFromTheSession() {
    Map<String, Object> map = new LinkedHashMap<>();
    HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpSession.class }, (p, m, a) -> {
          switch (m.getName()) {
            case "getAttributeNames": return Collections.enumeration(map.keySet());
            case "getAttribute": return map.get(a[0]);
            case "setAttribute": map.put((String) a[0], a[1]); return null;
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
    map.put("n", 1);
    SessionAttributes attrs = new SessionAttributes(session);
    attrs.setAttribute("a", "x");
    // Names come back in insertion order, with the existing entry before the one added through
    // SessionAttributes.
    assertArrayEquals(new String[] { "n", "a" }, attrs.getAttributeNames());
    // The Integer 1 stored in the session is read back as the string "1".
    assertEquals("1", attrs.getAttribute("n"));
    assertEquals("x", attrs.getAttribute("a"));
    assertNull(attrs.getAttribute("missing"));
  }

  @Test
  void anAnswerNamingAnExternalDtdIsReadWithoutIt() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/svc", x -> {
      // The reply names a DTD that cannot be fetched, so the parse only succeeds if that DTD is
      // not loaded.
      byte[] b = "<!DOCTYPE r SYSTEM 'no-such.dtd'><r><v>ok</v></r>".getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    try {
      // The anonymous subclass supplies a fixed request body.
      WebRequest req = new WebRequest(null) {
        public String buildXml() {
          return "<q/>";
        }
      };
      req.executeRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/svc", null, "/r", true);
      // Response values are keyed by element path, so the text of v under r is found at /r/v.
      assertEquals("ok", ((Map) req.response).get("/r/v"));
    } finally {
      server.stop(0);
    }
  }
}
