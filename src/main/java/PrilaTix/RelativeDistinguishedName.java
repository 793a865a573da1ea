/*
 * Encodes and decodes a DER set of attribute-type-and-value entries, keeping them in a vector in
 * the order added or read.
 */
package PrilaTix;

import java.util.Vector;

/**
 * RelativeDistinguishedName: SET OF AttributeTypeAndValue.
 */
class RelativeDistinguishedName extends PacketBase {
  Vector attributes = new Vector();

  RelativeDistinguishedName() {
    // The tag that encode writes and checkTag expects in decode.
    tag = 49;
  }

  @Override
  public void encode(PacketBuffer buf) throws CryptoException {
    // Entries are encoded into a separate buffer first, so the whole content is written under one
    // tag.
    PacketBuffer c = new PacketBuffer();
    for (Object a : attributes) {
      ((AttributeTypeAndValue) a).encode(c);
    }
    buf.writeBytes(c.toBytes(), tag);
  }

  @Override
  public void decode(PacketBuffer buf) throws CryptoException {
    PacketBuffer c = buf.openSequence();
    checkTag(c);
    // Replaces earlier entries, so decoding twice does not append.
    attributes = new Vector();
    while (!c.atEnd()) {
      AttributeTypeAndValue a = new AttributeTypeAndValue();
      a.decode(c);
      attributes.add(a);
    }
    c.closeSequence();
  }
}
