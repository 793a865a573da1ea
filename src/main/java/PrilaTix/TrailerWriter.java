package PrilaTix;

/**
 * The context-tagged element that closes a structure; its tag is kind.
 */
class TrailerWriter extends RawElement {
  int kind;

  @Override
  public void writeTo(PacketBuffer out) throws CryptoException {
    out.writeBytes(content, kind);
  }

  @Override
  public void readFrom(PacketBuffer in) throws CryptoException {
    content = in.readBytes();
    expectTag(in, kind);
  }
}
