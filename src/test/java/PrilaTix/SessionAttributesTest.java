package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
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
    assertArrayEquals(new String[] { "n", "a" }, attrs.getAttributeNames());
    assertEquals("1", attrs.getAttribute("n"));
    assertEquals("x", attrs.getAttribute("a"));
    assertNull(attrs.getAttribute("missing"));
  }
}
