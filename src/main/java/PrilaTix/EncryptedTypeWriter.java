/*
 * Collects the parts of one XML Encryption element in mutable buffers and writes them out as text.
 * Callers fill the fields, then call write for the whole element, or writeStart, their own content
 * and writeEnd. reset empties every part so the writer can be reused. The encryptedKey flag picks
 * the element name in both writeStart and writeEnd, so it must not change between those two calls.
 */
package PrilaTix;

/**
 * Writes an xenc:EncryptedData or, when encryptedKey is set, an xenc:EncryptedKey element.
 */
class EncryptedTypeWriter {
  static final String XENC = "http://www.w3.org/2001/04/xmlenc#", DS = "http://www.w3.org/2000/09/xmldsig#";

  static class KeyInfo {
    ByteTextBuffer keyName = new ByteTextBuffer();
    ByteTextBuffer content = new ByteTextBuffer();
  }

  boolean encryptedKey;
  ByteTextBuffer id = new ByteTextBuffer();
  ByteTextBuffer mimeType = new ByteTextBuffer();
  ByteTextBuffer type = new ByteTextBuffer();
  ByteTextBuffer encryptionMethod = new ByteTextBuffer();
  ByteTextBuffer digestMethod = new ByteTextBuffer();
  ByteTextBuffer mgfMethod = new ByteTextBuffer();
  ByteTextBuffer cipherValue = new ByteTextBuffer();
  ByteData oaepParams = new ByteData();
  KeyInfo keyInfo = new KeyInfo();
  ValueList referenceList = new ValueList();

  /**
   * Clears every buffer, the reference list and the key flag, returning to the EncryptedData
   * default.
   */
  void reset() {
    for (ByteTextBuffer b : new ByteTextBuffer[] {id, mimeType, type, encryptionMethod, digestMethod, mgfMethod, cipherValue,
        oaepParams, keyInfo.keyName, keyInfo.content}) {
      b.reset();
    }
    referenceList.clear();
    encryptedKey = false;
  }

  private String name() {
    return encryptedKey ? "xenc:EncryptedKey" : "xenc:EncryptedData";
  }

  /**
   * Empty values are left out entirely instead of being written as empty attributes; other values
   * are XML-escaped.
   */
  private static void attribute(ByteTextBuffer out, String name, ByteTextBuffer value) {
    if (value.getLength() > 0) {
      out.append(" " + name + "=\"" + XmlProcessor.escape(value.getText()) + "\"");
    }
  }

  void writeStart(ByteTextBuffer out) {
    out.append("<" + name() + " xmlns:xenc=\"" + XENC + "\"");
    attribute(out, "Id", id);
    attribute(out, "Type", type);
    attribute(out, "MimeType", mimeType);
    out.append("><xenc:EncryptionMethod");
    attribute(out, "Algorithm", encryptionMethod);
    out.append(">");
    if (digestMethod.getLength() > 0) {
      out.append("<ds:DigestMethod xmlns:ds=\"" + DS + "\" Algorithm=\"" + digestMethod.getText() + "\"/>");
    }
    if (mgfMethod.getLength() > 0) {
      out.append("<xenc11:MGF xmlns:xenc11=\"http://www.w3.org/2009/xmlenc11#\" Algorithm=\"" + mgfMethod.getText() + "\"/>");
    }
    if (oaepParams.getLength() > 0) {
      out.append("<xenc:OAEPparams>" + TextEncoding.toBase64(oaepParams.getBytes(), false) + "</xenc:OAEPparams>");
    }
    out.append("</xenc:EncryptionMethod>");
    // KeyInfo appears only when a key name or content is set; the content is appended as
    // ready-made markup, not escaped.
    if (keyInfo.keyName.getLength() > 0 || keyInfo.content.getLength() > 0) {
      out.append("<ds:KeyInfo xmlns:ds=\"" + DS + "\">");
      if (keyInfo.keyName.getLength() > 0) {
        out.append("<ds:KeyName>" + XmlProcessor.escape(keyInfo.keyName.getText()) + "</ds:KeyName>");
      }
      out.append(keyInfo.content.getText() + "</ds:KeyInfo>");
    }
  }

  void writeEnd(ByteTextBuffer out) {
    out.append("</" + name() + ">");
  }

  /** The whole element, with its CipherValue and ReferenceList. */
  void write(ByteTextBuffer out) {
    writeStart(out);
    // The cipher value is written exactly as given, so it must already be text such as base64.
    out.append("<xenc:CipherData><xenc:CipherValue>" + cipherValue.getText() + "</xenc:CipherValue></xenc:CipherData>");
    if (!referenceList.isEmpty()) {
      out.append("<xenc:ReferenceList>");
      for (int i = 0; i < referenceList.size(); i++) {
        // Each entry is an Id, turned into a same-document reference by the leading #, so id e1
        // gives URI="#e1".
        out.append("<xenc:DataReference URI=\"#" + XmlProcessor.escape(referenceList.get(i)) + "\"/>");
      }
      out.append("</xenc:ReferenceList>");
    }
    writeEnd(out);
  }
}
