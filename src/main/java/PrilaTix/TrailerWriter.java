package PrilaTix;

/**
 * The context-tagged element that closes a structure; its tag is kind.
 */
class TrailerWriter extends RawElement {
  int kind;

  @Override
  public void encode(PacketBuffer out) throws CryptoException {
    out.writeBytes(content, kind);
  }

  @Override
  public void decode(PacketBuffer in) throws CryptoException {
    content = in.readBytes();
    expectTag(in, kind);
  }
}
