/*
 * Collects values into one in-memory DOM document and serializes it on demand; each set call walks
 * or grows the tree downward from the document node.
 */
package PrilaTix;

import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an XML document from paths: "a/b" sets the text of element b in a, "a/b@c" sets attribute c of b.
 * Elements along a path are made when missing and reused when present.
 */
class XmlBuilder {
    private final Document doc;

    XmlBuilder() {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Leading, trailing or doubled slashes give empty names, which are skipped. At each step the
     * first child element with that exact name is reused, so setting "a/b" twice overwrites the
     * value rather than adding a sibling b.
     */
    void set(String xpath, String value) {
        int at = xpath.indexOf('@');
        String path = at < 0 ? xpath : xpath.substring(0, at);
        Node parent = doc;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            Node child = parent.getFirstChild();
            // Text and other non-element children are passed over while searching.
            while (child != null && !(child instanceof Element && child.getNodeName().equals(name))) {
                child = child.getNextSibling();
            }
            if (child == null) {
                // The document node accepts only one element, so a second distinct top-level name
                // fails here with a DOM error.
                child = parent.appendChild(doc.createElement(name));
            }
            parent = child;
        }
        if (at >= 0) {
            ((Element) parent).setAttribute(xpath.substring(at + 1), value);
        } else {
            // Replaces all existing children of the element with a single text node.
            parent.setTextContent(value);
        }
    }

    @Override
    public String toString() {
        try {
            // A transformer with no stylesheet copies the tree as it is; only the XML declaration
            // is suppressed.
            var t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
