package PrilaTix;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * DER buffer: appends encoded elements, or reads elements back from a byte array.
 */
class AsnWriter {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private byte[] data;
  /**
   * pos and end bound the part being read; enterSequence narrows them to the sequence's content.
   */
  private int pos, end, lastTag;

  AsnWriter() {
  }

  AsnWriter(byte[] data) {
    this.data = data;
    this.end = data.length;
  }

  void write(byte[] b) {
    out.write(b, 0, b.length);
  }

  /** Writes an OBJECT IDENTIFIER given as dotted text. */
  void write(String oid, int tag) {
    byte[] b = oidBytes(oid);
    write(tlv(tag, b, 0, b.length));
  }

  /** Wraps everything written so far into one element with the given tag. */
  void wrap(int tag) {
    byte[] b = out.toByteArray();
    // Reset first, so the wrapped element replaces what was written instead of following it.
    out.reset();
    write(tlv(tag, b, 0, b.length));
  }

  byte[] toByteArray() {
    return out.toByteArray();
  }

  void enterSequence() {
    int[] h = header(data, pos, end);
    if (h[0] != 0x30) {
      throw new AsnException(446, "Error decoding: SEQUENCE expected.");
    }
    pos = h[1];
    end = h[1] + h[2];
  }

  void skipVersion() {
    readBytes();
    if (lastTag != 2) {
      throw new AsnException(446, "Error decoding: INTEGER expected.");
    }
  }

  /** Reads the next element and returns its content. */
  byte[] readBytes() {
    int[] h = header(data, pos, end);
    lastTag = h[0];
    pos = h[1] + h[2];
    return Arrays.copyOfRange(data, h[1], pos);
  }

  /** The tag of the element read last. */
  int lastTag() {
    return lastTag;
  }

  boolean isEnd() {
    return pos >= end;
  }

  /** Reads the next element as an OBJECT IDENTIFIER and returns its dotted text. */
  String readOid() {
    return oidText(readBytes());
  }

  /** Reads the next element's value; a BIT STRING loses its unused-bits octet. */
  byte[] readValue() {
    byte[] v = readBytes();
    // Tag 3 is BIT STRING, whose first content octet counts the unused bits.
    return lastTag == 3 ? Arrays.copyOfRange(v, 1, v.length) : v;
  }

  /** Tag, content start and content length of the element at pos. */
  static int[] header(byte[] b, int pos, int end) {
    if (end - pos < 2) {
      throw new AsnException(446, "Error decoding: truncated element.");
    }
    int tag = b[pos] & 0xFF, len = b[pos + 1] & 0xFF, start = pos + 2;
    // Long form: the low 7 bits count the length octets; more than 4 cannot fit an int.
    if (len > 0x7F) {
      int n = len & 0x7F;
      if (n > 4 || start + n > end) {
        throw new AsnException(446, "Error decoding: bad length.");
      }
      for (len = 0; n > 0; n--) {
        len = len << 8 | b[start++] & 0xFF;
      }
    }
    // len < 0 catches four-octet lengths above Integer.MAX_VALUE.
    if (len < 0 || len > end - start) {
      throw new AsnException(446, "Error decoding: truncated element.");
    }
    return new int[] {tag, start, len};
  }

  static byte[] tlv(int tag, byte[] b, int off, int len) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(tag);
    if (len < 0x80) {
      o.write(len);
    } else {
      // Minimal big-endian length without the sign byte: 200 gives 81 C8.
      byte[] l = BigInteger.valueOf(len).toByteArray();
      int s = l[0] == 0 ? 1 : 0;
      o.write(0x80 + l.length - s);
      o.write(l, s, l.length - s);
    }
    o.write(b, off, len);
    return o.toByteArray();
  }

  static byte[] oidBytes(String oid) {
    String[] a = oid.split("\\.");
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // Starts at arc 1 because arc 0 is folded into it.
    for (int i = 1; i < a.length; i++) {
      // The first two arcs share one value 40 * a0 + a1, so 1.2 gives 42.
      long v = Long.parseLong(a[i]) + (i == 1 ? Long.parseLong(a[0]) * 40 : 0);
      int k = 0;
      // k + 1 is the number of 7-bit groups; all but the last carry 0x80, so 840 gives 86 48.
      while (v >> (7 * (k + 1)) != 0) {
        k++;
      }
      for (; k >= 0; k--) {
        o.write((int) (v >> (7 * k)) & 0x7F | (k > 0 ? 0x80 : 0));
      }
    }
    return o.toByteArray();
  }

  static String oidText(byte[] content) {
    OidDecoder d = new OidDecoder();
    d.content = content;
    d.contentLength = content.length;
    d.decodeValue();
    return d.oidString;
  }
}
