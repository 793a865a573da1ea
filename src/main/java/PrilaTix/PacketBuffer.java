package PrilaTix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * DER cursor for PacketBase values. Writing: elements are appended to the content, and writeTag()
 * names the tag the parent wraps that content in. Reading: openSequence() gives a cursor on the
 * next element's content; readBytes() returns the next element's content. getTagNo() is the tag
 * of the element last opened or read (or set by writeTag).
 */
class PacketBuffer {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private byte[] data;
  /**
   * tagNo is -1 until a tag is read or set.
   */
  private int pos, end, tagNo = -1;

  PacketBuffer() {
  }

  PacketBuffer(byte[] data) {
    this(data, 0, data.length, -1);
  }

  private PacketBuffer(byte[] data, int pos, int end, int tagNo) {
    this.data = data;
    this.pos = pos;
    this.end = end;
    this.tagNo = tagNo;
  }

  void writeTag(int tag) {
    tagNo = tag;
  }

  void writeBytes(byte[] b, int tag) {
    writeBytes(b, 0, b.length, tag);
  }

  void writeBytes(byte[] b, int off, int len, int tag) {
    // Each write appends one whole element; writeTag itself writes nothing.
    byte[] e = AsnWriter.tlv(tag, b, off, len);
    out.write(e, 0, e.length);
  }

  byte[] toBytes() {
    return out.toByteArray();
  }

  int getOffset() {
    return 0;
  }

  int getLength() {
    return out.size();
  }

  int getTagNo() {
    return tagNo;
  }

  PacketBuffer openSequence() {
    int[] h = AsnWriter.header(data, pos, end);
    // h holds the tag, content start and content length. This cursor skips the element; the new
    // one spans only its content.
    pos = h[1] + h[2];
    tagNo = h[0];
    return new PacketBuffer(data, h[1], pos, h[0]);
  }

  void closeSequence() {
    // On a child cursor, fails if any content was left unread.
    if (!atEnd()) {
      throw new CryptoException(446, "Error decoding: unexpected data at the end of an element.");
    }
  }

  boolean atEnd() {
    return pos >= end;
  }

  byte[] readBytes() {
    int[] h = AsnWriter.header(data, pos, end);
    pos = h[1] + h[2];
    tagNo = h[0];
    // Returns a copy of the content without its header.
    return Arrays.copyOfRange(data, h[1], pos);
  }
}
