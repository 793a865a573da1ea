/*
 * Tests SoapRequest against a local HTTP server that records the posted body and the SOAPAction
 * header and then replies with status 500 and a SOAP Fault. The test checks that the fault becomes
 * an InvalidArgumentException. It then parses the recorded body with namespaces enabled to confirm
 * the envelope's structure: the envelope namespace, the header content, and body elements created
 * from a slash-separated path under a registered prefix.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SoapRequestTest {

  @Test
  void envelopeIsPostedAndFaultReported() throws Exception {
    String fault = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><soap:Fault>"
        + "<faultcode>soap:Server</faultcode><faultstring>boom</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    // The array lets the handler lambda pass the request body and SOAPAction header back to the
    // test thread.
    String[] seen = new String[2];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/svc", x -> {
      seen[0] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      seen[1] = x.getRequestHeaders().getFirst("SOAPAction");
      byte[] b = fault.getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(500, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    try {
      SoapRequest req = new SoapRequest(new RequestContext(new EntityMetadata(), new java.util.Hashtable<>()));
      // Registering the m prefix is what places m:Auth, m:Get and m:Id in the urn:x namespace
      // checked below.
      req.addNamespace("xmlns:m", "urn:x");
      req.addHeaderElement("m:Auth", "k");
      // The path m:Get/m:Id creates Get as a child of Body, with Id nested inside it holding 7.
      req.addBodyElement("m:Get/m:Id", "7");
      Hashtable headers = new Hashtable();
      headers.put("SOAPAction", "urn:x#Get");
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
      // The fault reply surfaces as an InvalidArgumentException, which is a subtype of
      // QueryException, with a "SOAP Fault: " prefix.
      QueryException e = assertThrows(QueryException.class, () -> req.sendRequest(url, headers, "", true));
      assertTrue(e instanceof InvalidArgumentException);
      assertTrue(e.getMessage().startsWith("SOAP Fault: "), e.getMessage());

      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(seen[0].getBytes(StandardCharsets.UTF_8)));
      assertEquals("http://schemas.xmlsoap.org/soap/envelope/", doc.getDocumentElement().getNamespaceURI());
      assertEquals("Envelope", doc.getDocumentElement().getLocalName());
      // The header element's text is checked through the Header element of the envelope namespace.
      assertEquals("k", doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header").item(0)
          .getTextContent());
      assertEquals("7", doc.getElementsByTagNameNS("urn:x", "Id").item(0).getTextContent());
      assertEquals("Body", doc.getElementsByTagNameNS("urn:x", "Get").item(0).getParentNode().getLocalName());
      assertEquals("urn:x#Get", seen[1]);
    } finally {
      server.stop(0);
    }
  }
}
