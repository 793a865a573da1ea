package PrilaTix;

/**
 * The context-tagged element that closes a structure; it must have its tag.
 */
class TrailerWriter extends RawElement {
  @Override
  public void decode(PacketBuffer in) throws CryptoException {
    content = in.readBytes();
    checkTag(in);
  }
}
