package PrilaTix;

import java.math.BigInteger;

/**
 * The version INTEGER that opens a structure.
 */
class VersionSection extends AsnSection {
  int version;

  @Override
  int parse(byte[] bytes, int position) {
    position = super.parse(bytes, position);
    if (complete) {
      version = new BigInteger(item.content).intValue();
    }
    return position;
  }

  @Override
  void write(AsnWriter writer) {
    byte[] v = BigInteger.valueOf(version).toByteArray();
    writer.write(AsnWriter.tlv(2, v, 0, v.length));
  }
}
