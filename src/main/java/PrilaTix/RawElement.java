package PrilaTix;

/**
 * Any DER element inside a PacketBase structure, kept as read (tag and content).
 */
class RawElement extends PacketBase {
  byte[] content = new byte[0];

  @Override
  public void encode(PacketBuffer out) throws CryptoException {
    // The stored tag is written back with the content, so the element re-encodes as it was read.
    out.writeBytes(content, tag);
  }

  @Override
  public void decode(PacketBuffer in) throws CryptoException {
    content = in.readBytes();
    tag = in.getTagNo();
  }
}
