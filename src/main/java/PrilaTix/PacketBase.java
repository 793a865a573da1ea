/*
 * DER values that encode and decode themselves through a PacketBuffer, each holding the tag it
 * expects.
 */
package PrilaTix;

/**
 * A DER value read from and written to a PacketBuffer.
 */
abstract class PacketBase {
  int tag;

  public abstract void encode(PacketBuffer buf) throws CryptoException;

  public abstract void decode(PacketBuffer buf) throws CryptoException;

  void checkTag(PacketBuffer buf) {
    expectTag(buf, tag);
  }

  static void expectTag(PacketBuffer buf, int expected) {
    // Compares with the tag of the element the buffer last opened or read.
    if (buf.getTagNo() != expected) {
      throw new CryptoException(446, "Error decoding: tag " + buf.getTagNo() + " found, " + expected + " expected.");
    }
  }
}
