package PrilaTix;

import java.math.BigInteger;

/**
 * The version INTEGER that opens a structure.
 */
class HeaderSection extends AsnSection {
  int version;
  boolean decoded;

  @Override
  int parse(byte[] bytes, int position) {
    position = super.parse(bytes, position);
    if (complete) {
      version = new BigInteger(item.content).intValue();
    }
    return position;
  }

  int decode(byte[] bytes, int position) {
    position = parse(bytes, position);
    decoded = complete;
    return position;
  }

  @Override
  void write(AsnWriter writer) {
    byte[] v = BigInteger.valueOf(version).toByteArray();
    writer.write(AsnWriter.tlv(2, v, 0, v.length));
  }

  void writeTo(AsnWriter writer) {
    write(writer);
  }
}
