package PrilaTix;

/**
 * A DER value read from and written to a PacketBuffer. Subclasses override one name of each
 * pair (encode/writeTo, decode/readFrom); the other name calls it.
 */
abstract class PacketBase {
  int tag;
  int packetType;

  public void encode(PacketBuffer buf) throws CryptoException {
    writeTo(buf);
  }

  public void writeTo(PacketBuffer buf) throws CryptoException {
    encode(buf);
  }

  public void decode(PacketBuffer buf) throws CryptoException {
    readFrom(buf);
  }

  public void readFrom(PacketBuffer buf) throws CryptoException {
    decode(buf);
  }

  void checkTag(PacketBuffer buf) {
    expectTag(buf, tag);
  }

  void readTag(PacketBuffer buf) {
    expectTag(buf, tag);
  }

  void readHeader(PacketBuffer buf) {
    expectTag(buf, packetType);
  }

  void readTrailer(PacketBuffer buf) {
    expectTag(buf, packetType);
  }

  static void expectTag(PacketBuffer buf, int expected) {
    if (buf.getTagNo() != expected) {
      throw new CryptoException(446, "Error decoding: tag " + buf.getTagNo() + " found, " + expected + " expected.");
    }
  }
}
