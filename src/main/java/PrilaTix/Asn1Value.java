package PrilaTix;

import java.util.Arrays;

/**
 * A whole DER element in one buffer: identifier (flags = class and form bits, tag number), length, content.
 */
abstract class Asn1Value {
  private int tag, flags;
  private byte[] content = new byte[0];
  /** How ValueListDecoder reads the values held in the content (see there). */
  int format;

  int getFlags() {
    return flags;
  }

  int getFormat() {
    return format;
  }

  void setTag(int tag) {
    this.tag = tag;
  }

  void setContent(byte[] content) {
    this.content = content;
  }

  byte[] getContent() {
    return content;
  }

  public byte[] serialize() {
    return AsnWriter.tlv(flags << 5 | tag, content, 0, content.length);
  }

  public void deserialize(byte[] bytes) {
    int[] h = AsnWriter.header(bytes, 0, bytes.length);
    flags = h[0] >> 5;
    tag = h[0] & 0x1F;
    content = Arrays.copyOfRange(bytes, h[1], h[1] + h[2]);
  }
}
