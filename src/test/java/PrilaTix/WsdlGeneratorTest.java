/*
 * Builds a WSDL for one operation while a script context is set on ContextHolder, then parses it
 * with DOM and checks names, types and addresses with XPath. Every name comes from the script file
 * name items rather than from the operation name getItems. The second test shows the fallback
 * service name used when no context is set.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class WsdlGeneratorTest {

  @Test
  void operationGivesWsdlNamedAfterTheService() throws Exception {
    OperationXml op = new OperationXml("getItems");
    op.description = "Lists items";
    op.inputs.add(new SchemaColumn("id", "int"));
    // An empty type comes out as string, as the check on the name element shows.
    op.outputs.add(new SchemaColumn("name", ""));
    // A trailing # marks a repeated column: the element is named tags and gets maxOccurs
    // unbounded.
    op.outputs.add(new SchemaColumn("tags#", "string"));
    // The script path supplies the service name items, and the URL becomes the soap:address
    // location with ?@soap= appended.
    ContextHolder.set(new ContextHolder(() -> "/srv/scripts/items.rsd", "http://127.0.0.1/items.rsd"));
    String wsdl;
    try {
      wsdl = new WsdlGenerator().generateWsdl(op, new EntityMetadata());
    } finally {
      // The context is cleared in finally so that no other test runs with it.
      ContextHolder.set(null);
    }
    // The factory is not namespace-aware by default, so the XPaths use plain names and use name()
    // to reach the soap: elements.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(wsdl.getBytes(StandardCharsets.UTF_8)));
    XPath x = XPathFactory.newInstance().newXPath();
    assertEquals("tns:items", x.evaluate("/definitions/message[@name='soapReq']/part/@element", doc));
    assertEquals("tns:itemsResponse", x.evaluate("/definitions/message[@name='soapResp']/part/@element", doc));
    assertEquals("int", x.evaluate("//element[@name='items']//element[@name='id']/@type", doc));
    assertEquals("string", x.evaluate("//complexType[@name='itemsResponseItem']//element[@name='name']/@type", doc));
    assertEquals("unbounded", x.evaluate("//complexType[@name='itemsResponseItem']//element[@name='tags']/@maxOccurs", doc));
    assertEquals("tns:soapReq", x.evaluate("/definitions/portType[@name='itemsPortType']/operation/input/@message", doc));
    assertEquals("http://www.ops.example/ns?Ops/v2/anonymous/#items",
        x.evaluate("/definitions/binding[@name='itemsBinding']/operation/*[name()='soap:operation']/@soapAction", doc));
    assertEquals("Lists items", x.evaluate("/definitions/service[@name='itemsService']/documentation", doc));
    assertEquals("http://127.0.0.1/items.rsd?@soap=",
        x.evaluate("/definitions/service/port[@binding='tns:itemsBinding']/*[name()='soap:address']/@location", doc));
  }

  @Test
  void withoutContextTheServiceIsRsbCall() {
    assertEquals("RSBCall", WsdlGenerator.getServiceName());
  }
}
