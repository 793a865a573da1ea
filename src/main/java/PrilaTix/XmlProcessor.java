/*
 * Reads inputText as a stream of StAX events, rebuilds each event's markup, and routes it either
 * to onXmlEvent or straight to onOutput, which appends to an internal buffer. Before each dispatch
 * it updates currentPath and depth and stores a fresh XmlEventInfo, so a handler can query
 * getCurrentPath() and getEventInfo() during the callback. After the last event the verifyComplete
 * hook runs, and then the buffer can be written to a file. The remaining methods serve subclasses:
 * level-gated logging, progress tracking, text helpers and XML Encryption algorithm URIs.
 */
package PrilaTix;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Streaming XML pass-through. process() reads inputText node by node; in processing mode 2 each
 * node goes to onXmlEvent() (evt 1 start tag, 2 end tag, else the StAX event type) as its markup,
 * and getEventInfo().isElement() tells whether it opens or closes an element on one of the selected
 * paths ("/a/b", or "/" for the document element). The default handler copies the markup through
 * onOutput() to the output text. Errors come out of process() as XmlEncryptionException.
 */
class XmlProcessor {
  /** Settings of the owning component. */
  String algorithm = "AES128";
  boolean useOaep;
  String keyName = "";
  String externalKeyName = "";
  String inputText = "";
  /** When set, process() also writes the output to this file. */
  String outputPath;

  /**
   * Receives every onOutput call whatever the stream; process() appends to it without clearing,
   * and setOutputText replaces its contents.
   */
  private final StringBuilder output = new StringBuilder();
  private final LogSettings logSettings = new LogSettings();
  /**
   * Compared by exact string against currentPath, so entries must use the same qualified names,
   * including prefixes, and no trailing slash.
   */
  private final ValueList elementPaths = new ValueList();
  private int processingMode;
  /**
   * Slash-joined qualified names of the open elements, such as "/r/a"; empty outside the document
   * element.
   */
  private String currentPath = "";
  private XmlEventInfo eventInfo;
  private long done;
  /**
   * Last percentage reported, kept so that reportProgress logs only changes.
   */
  private int progress;

  static class LogSettings {
    int level;

    int getLevel() {
      return level;
    }
  }

  XmlProcessor(Object listener, Object owner) {
  }

  void process() {
    done = 0;
    try {
      XMLInputFactory f = XMLInputFactory.newInstance();
      // Stops the reader from resolving external entities while parsing.
      f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader r = f.createXMLStreamReader(new StringReader(inputText));
      int depth = 0;
      while (r.hasNext()) {
        int evt = r.next();
        // Only start and end tags have a name; for text, comments and other events both names are
        // empty.
        String lname = r.hasName() ? r.getLocalName() : "";
        String tname = r.hasName() ? qualified(r.getPrefix(), lname) : "";
        if (evt == XMLStreamConstants.START_ELEMENT) {
          // Extended before dispatch so that a start tag is reported with its own path.
          currentPath += "/" + tname;
          depth++;
        }
        boolean element = evt == XMLStreamConstants.START_ELEMENT || evt == XMLStreamConstants.END_ELEMENT;
        // Example with elementPaths ["/"] and input <r><a/></r>: start r at depth 1 is selected,
        // start and end a at depth 2 are not, and end r at depth 1 is selected again; text events
        // are never selected.
        eventInfo = new XmlEventInfo(element && (elementPaths.contains(currentPath) || depth == 1 && elementPaths.contains("/")));
        // Built while the reader still sits on this event, since the attribute and text accessors
        // depend on that position.
        String text = markup(r, evt);
        if (processingMode == 2) {
          onXmlEvent(evt, text, lname, tname, String.valueOf(depth));
        } else {
          onOutput(0, text);
        }
        // Trimmed only after dispatch, so an end tag sees the same path and depth as its start
        // tag.
        if (evt == XMLStreamConstants.END_ELEMENT) {
          currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
          depth--;
        }
      }
      // Runs after all events and before the file write, so an exception here means the file is
      // not written.
      verifyComplete();
      if (outputPath != null) {
        // Written as UTF-8, replacing any existing file content.
        Files.write(Paths.get(outputPath), output.toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (XmlEncryptionException e) {
      // XmlEncryptionException passes through unchanged; other CodedExceptions keep their code and
      // message; anything else becomes code 601 with the cause's message.
      throw e;
    } catch (CodedException e) {
      throw new XmlEncryptionException(e, e.getCode(), e.getMessage());
    } catch (Exception e) {
      throw new XmlEncryptionException(e, 601, "Error processing XML: " + CodedException.messageOf(e));
    }
  }

  /**
   * Example: prefix "ds" and name "Signature" give "ds:Signature"; a null or empty prefix gives
   * the bare name.
   */
  private static String qualified(String prefix, String name) {
    return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
  }

  /**
   * Events are re-serialized rather than copied from the source. Attribute values are always
   * double-quoted, and an empty element comes out as a start and end tag pair. Start and end of
   * document, like any unlisted event type, yield an empty string, so no XML declaration is
   * emitted.
   */
  private static String markup(XMLStreamReader r, int evt) {
    switch (evt) {
      case XMLStreamConstants.START_ELEMENT:
        StringBuilder s = new StringBuilder("<").append(qualified(r.getPrefix(), r.getLocalName()));
        // Namespace declarations are written before attributes; a null or empty prefix is the
        // default namespace and is written as plain xmlns.
        for (int i = 0; i < r.getNamespaceCount(); i++) {
          String prefix = r.getNamespacePrefix(i);
          s.append(" xmlns").append(prefix == null || prefix.isEmpty() ? "" : ":" + prefix).append("=\"").append(escape(r.getNamespaceURI(i))).append('"');
        }
        for (int i = 0; i < r.getAttributeCount(); i++) {
          s.append(' ').append(qualified(r.getAttributePrefix(i), r.getAttributeLocalName(i))).append("=\"").append(escape(r.getAttributeValue(i))).append('"');
        }
        return s.append('>').toString();
      case XMLStreamConstants.END_ELEMENT:
        return "</" + qualified(r.getPrefix(), r.getLocalName()) + ">";
      case XMLStreamConstants.CHARACTERS:
      case XMLStreamConstants.SPACE:
        return escape(r.getText());
      case XMLStreamConstants.CDATA:
        // CDATA, comment and processing-instruction text is copied without escaping.
        return "<![CDATA[" + r.getText() + "]]>";
      case XMLStreamConstants.COMMENT:
        return "<!--" + r.getText() + "-->";
      case XMLStreamConstants.PROCESSING_INSTRUCTION:
        return "<?" + r.getPITarget() + (r.getPIData() == null ? "" : " " + r.getPIData()) + "?>";
      case XMLStreamConstants.DTD:
        return r.getText();
      default:
        return "";
    }
  }

  /**
   * Ampersands are replaced first so the entities added afterwards are not escaped again; "a<b &
   * c" becomes "a&lt;b &amp; c".
   */
  static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Ignores everything but the markup, so the output matches that of any other processing mode.
   */
  protected void onXmlEvent(int evt, String text, String lname, String tname, String depth) {
    onOutput(0, text);
  }

  protected void onOutput(int stream, String data) {
    output.append(data);
  }

  protected void verifyComplete() {
  }

  /**
   * Replaces the previous list; items are trimmed, so "/a, /b" yields "/a" and "/b".
   */
  void setElementPaths(String csv) {
    split(csv, ",", elementPaths);
  }

  void setProcessingMode(int mode) {
    processingMode = mode;
  }

  String getCurrentPath() {
    return currentPath;
  }

  XmlEventInfo getEventInfo() {
    return eventInfo;
  }

  String getOutputPath() {
    return outputPath;
  }

  String getOutputText() {
    return output.toString();
  }

  void setOutputText(String text) {
    output.setLength(0);
    output.append(text);
  }

  String getAlgorithm() {
    return algorithm;
  }

  boolean isUseOaep() {
    return useOaep;
  }

  String getKeyName() {
    return keyName;
  }

  String getExternalKeyName() {
    return externalKeyName;
  }

  LogSettings getLogSettings() {
    return logSettings;
  }

  void logInfo(String msg) {
    // Level 1 enables info messages and level 2 adds verbose ones; both go to the logger named
    // after the runtime class.
    if (logSettings.level >= 1) {
      Logger.getLogger(getClass().getName()).info(msg);
    }
  }

  void logVerbose(String msg) {
    if (logSettings.level >= 2) {
      Logger.getLogger(getClass().getName()).info(msg);
    }
  }

  String formatMessage(String pattern, String arg) {
    return pattern.replace("{0}", arg == null ? "" : arg);
  }

  void reportProgress(int percent, int stream) {
    // Logs only when the percentage changes.
    if (percent != progress) {
      progress = percent;
      logVerbose("Progress: " + percent + "%");
    }
  }

  /**
   * Counts against the character length of inputText and caps at 99, so 50 done of 200 gives 25.
   * Empty input reports nothing, which also avoids dividing by zero.
   */
  void addProgress(long bytes, int stream) {
    done += bytes;
    if (!inputText.isEmpty()) {
      reportProgress((int) Math.min(99, done * 100 / inputText.length()), stream);
    }
  }

  void split(String text, String separator, ValueList out) {
    out.clear();
    // The separator is quoted so it matches literally even when it is a regex metacharacter;
    // String.split drops trailing empty items.
    for (String s : text.split(java.util.regex.Pattern.quote(separator))) {
      out.add(s.trim());
    }
  }

  int compareText(String a, String b) {
    return a.compareTo(b);
  }

  boolean sameText(String a, String b) {
    // False when a is null; otherwise a case-insensitive comparison.
    return a != null && a.equalsIgnoreCase(b);
  }

  int textLength(String s) {
    return s == null ? 0 : s.length();
  }

  /** The JCA name of a hash ("SHA1" gives "SHA-1"). */
  static String hashAlgorithmId(String name) {
    // Upper-cases the name, then turns a leading SHA or SHA- into SHA-, so "sha256" and "SHA-256"
    // both give "SHA-256".
    return name.toUpperCase().replaceFirst("^SHA-?", "SHA-");
  }

  void digestAlgorithmUri(String name, ByteTextBuffer out) {
    switch (hashAlgorithmId(name)) {
      case "SHA-1": out.setText("http://www.w3.org/2000/09/xmldsig#sha1"); break;
      case "SHA-256": out.setText("http://www.w3.org/2001/04/xmlenc#sha256"); break;
      case "SHA-512": out.setText("http://www.w3.org/2001/04/xmlenc#sha512"); break;
      case "SHA-224": out.setText("http://www.w3.org/2001/04/xmldsig-more#sha224"); break;
      case "SHA-384": out.setText("http://www.w3.org/2001/04/xmldsig-more#sha384"); break;
      // Any other hash name fails with code 603.
      default: throw new XmlEncryptionException(603, "Unsupported digest method: " + name + ".");
    }
  }

  void mgfAlgorithmUri(String name, ByteTextBuffer out) {
    // Assumes a SHA name: substring(4) drops "SHA-", so "SHA256" gives the suffix 256.
    out.setText("http://www.w3.org/2009/xmlenc11#mgf1sha" + hashAlgorithmId(name).substring(4));
  }

  void setEncryptionMethod(String alg, ByteTextBuffer out) {
    // Uses the first entry of the array that DataEncryptor.algorithm returns for the name.
    out.setText("http://www.w3.org/2001/04/xmlenc#" + DataEncryptor.algorithm(alg)[0]);
  }

  void setEncryptionType(int type, ByteTextBuffer out) {
    // Type 1 selects Content; every other value selects Element.
    out.setText("http://www.w3.org/2001/04/xmlenc#" + (type == 1 ? "Content" : "Element"));
  }
}
