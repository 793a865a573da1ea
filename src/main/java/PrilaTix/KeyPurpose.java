/*
 * Encodes and decodes one ASN.1 OBJECT IDENTIFIER (universal tag 6), converting between its
 * content bytes and dotted text through AsnWriter.
 */
package PrilaTix;

/**
 * KeyPurposeId: an OBJECT IDENTIFIER in dotted text.
 */
class KeyPurpose extends PacketBase {
  String oid;

  KeyPurpose() {
    tag = 6;
  }

  @Override
  public void encode(PacketBuffer buf) throws CryptoException {
    buf.writeBytes(AsnWriter.oidBytes(oid), tag);
  }

  @Override
  public void decode(PacketBuffer buf) throws CryptoException {
    byte[] c = buf.readBytes();
    checkTag(buf);
    oid = AsnWriter.oidText(c);
  }
}
