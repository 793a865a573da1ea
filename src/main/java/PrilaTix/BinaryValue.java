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
    this.packetType = 3;
  }

  public BinaryValue(byte[] data) {
    this.packetType = 3;
    this.data = data;
  }

  @Override
  public void writeTo(PacketBuffer pb) throws CryptoException {
    pb.writeBytes(this.data, this.packetType);
  }

  @Override
  public void readFrom(PacketBuffer pb) throws CryptoException {
    this.data = pb.readBytes();
    readTrailer(pb);
  }
}
