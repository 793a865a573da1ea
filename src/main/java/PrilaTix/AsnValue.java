package PrilaTix;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A DER element decoded incrementally: decode() may be fed the encoding in pieces. Once the tag and
 * length are read, the content received so far goes to parse() (structures), or,
 * when complete, to decodeValue() (primitives).
 */
abstract class AsnValue {
  int tag;
  byte[] content;
  int contentLength;
  boolean decoded;
  private byte[] head = new byte[0];
  private int received, resume;

  /** Consumes what it can of buf from off; returns the new offset. */
  public int decode(byte[] buf, int off) {
    // The header is read one byte at a time, so a tag or length split across calls resumes.
    while (content == null && off < buf.length) {
      head = Arrays.copyOf(head, head.length + 1);
      head[head.length - 1] = buf[off++];
      // n counts long-form length octets: -1 until two bytes are read, 0 for short form (below
      // 0x80).
      int n = head.length < 2 ? -1 : head[1] >= 0 ? 0 : head[1] & 0x7F;
      if (n >= 0 && head.length == 2 + n) {
        // E.g. header 30 82 01 00 gives n = 2 and a content length of 256.
        contentLength = n == 0 ? head[1] : new BigInteger(1, Arrays.copyOfRange(head, 2, head.length)).intValue();
        tag = head[0] & 0xFF;
        content = new byte[contentLength];
      }
    }
    if (content == null || decoded) {
      return off;
    }
    // Takes no more than the element still needs, leaving the following bytes to the caller.
    int n = Math.min(contentLength - received, buf.length - off);
    System.arraycopy(buf, off, content, received, n);
    received += n;
    // parse sees the content received so far and resumes at the position it returned last.
    resume = parse(received == contentLength ? content : Arrays.copyOf(content, received), resume);
    return off + n;
  }

  /** Writes the element as it was read: tag and content. */
  public void encode(AsnWriter w) throws AsnException {
    w.write(AsnWriter.tlv(tag, content, 0, content.length));
  }

  protected int parse(byte[] bytes, int position) {
    if (bytes.length == contentLength) {
      decodeValue();
    }
    return finishDecode(bytes, bytes.length);
  }

  protected void decodeValue() {
  }

  /** Marks the element decoded once all of its content has arrived. */
  protected int finishDecode(byte[] bytes, int position) {
    // Stays false while content is still missing, so decode keeps accepting bytes.
    decoded = received == contentLength;
    return position;
  }

  int peekByte(byte[] bytes, int position) {
    return bytes[position] & 0xFF;
  }
}
