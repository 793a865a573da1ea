/*
 * Encodes and decodes one X.509 name attribute as a DER SEQUENCE holding an OID and an opaque
 * value. The value's own tag is kept, so any value type encodes back under the tag it was decoded
 * with.
 */
package PrilaTix;

/**
 * AttributeTypeAndValue: SEQUENCE { type OBJECT IDENTIFIER, value ANY } (value kept as tag + content).
 */
class AttributeTypeAndValue extends PacketBase {
  String type;
  int valueTag;
  byte[] value;

  AttributeTypeAndValue() {
    // 48 (0x30) is the DER identifier of a constructed SEQUENCE.
    tag = 48;
  }

  @Override
  public void encode(PacketBuffer buf) throws CryptoException {
    PacketBuffer c = new PacketBuffer();
    // 6 is the universal tag of OBJECT IDENTIFIER.
    c.writeBytes(AsnWriter.oidBytes(type), 6);
    c.writeBytes(value, valueTag);
    buf.writeBytes(c.toBytes(), tag);
  }

  @Override
  public void decode(PacketBuffer buf) throws CryptoException {
    PacketBuffer c = buf.openSequence();
    checkTag(c);
    byte[] t = c.readBytes();
    expectTag(c, 6);
    type = AsnWriter.oidText(t);
    value = c.readBytes();
    valueTag = c.getTagNo();
    c.closeSequence();
  }
}
