/*
 * Wraps a byte array as a packet value with tag 3. encode writes the bytes under that tag, and
 * decode reads them back and then checks the tag.
 */
package PrilaTix;

/**
 * Holds a packet-serialized value as raw bytes.
 */
class BinaryValue extends PacketBase {
  /**
   * The raw data.
   */
  byte[] data = new byte[0];

  public BinaryValue() {
    this.tag = 3;
  }

  public BinaryValue(byte[] data) {
    this.tag = 3;
    this.data = data;
  }

  @Override
  public void encode(PacketBuffer pb) throws CryptoException {
    pb.writeBytes(this.data, this.tag);
  }

  @Override
  public void decode(PacketBuffer pb) throws CryptoException {
    this.data = pb.readBytes();
    checkTag(pb);
  }
}
