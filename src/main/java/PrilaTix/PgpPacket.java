/*
 * Decodes and re-encodes one OpenPGP signature subpacket. load splits the length header and the
 * type octet off the raw bytes and keeps the body unread; ensureParsed later calls the subclass's
 * readBody once, and readBody consumes the body through readNumber and readField, which share the
 * pos cursor. toByteArray writes the body through writeBody and puts the length and type octets in
 * front of it.
 */
package PrilaTix;

import java.util.Arrays;

/**
 * An OpenPGP signature subpacket (RFC 4880 5.2.3.1): length, type octet (bit 7 = critical), body.
 * A loaded body is parsed on first use.
 */
abstract class PgpPacket {
  ByteTextBuffer output = new ByteTextBuffer();
  private int type;
  private boolean critical, parsed = true;
  private byte[] body = new byte[0];
  private int pos;

  void initTag(int type, boolean critical) {
    this.type = type;
    this.critical = critical;
  }

  /** Loads a whole subpacket. */
  void load(byte[] data) {
    // The first octet picks the length form: below 192 it is the length itself, 192 to 254 start a
    // two-octet length, and 255 starts a four-octet length.
    int len = data[0] & 0xFF, p = 1;
    if (len == 255) {
      len = (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF;
      p = 5;
    } else if (len >= 192) {
      // Example: the octets 0xC5 0x10 give ((197 - 192) << 8) + 16 + 192 = 1488.
      len = ((len - 192) << 8) + (data[1] & 0xFF) + 192;
      p = 2;
    }
    // The length counts the type octet too, so zero is rejected and the body is len - 1 octets
    // long.
    if (len < 1 || p + len > data.length) {
      throw new AsnException(446, "Error decoding: bad subpacket length.");
    }
    initTag(data[p] & 0x7F, (data[p] & 0x80) != 0);
    body = Arrays.copyOfRange(data, p + 1, p + len);
    parsed = false;
  }

  /** The whole subpacket. */
  byte[] toByteArray() {
    ensureParsed();
    ByteTextBuffer b = new ByteTextBuffer();
    writeBody(b);
    int len = b.getLength() + 1;
    ByteTextBuffer o = new ByteTextBuffer();
    if (len < 192) {
      writeNumber(o, len, 1);
    } else if (len < 8384) {
      // Inverse of the two-octet decode: len 1488 gives 1296 + 49152 = 50448, which is written as
      // 0xC5 0x10.
      writeNumber(o, len - 192 + (192 << 8), 2);
    } else {
      writeNumber(o, 255, 1);
      writeNumber(o, len, 4);
    }
    writeNumber(o, type | (critical ? 0x80 : 0), 1);
    o.write(b.getBytes(), b.getLength());
    return o.getBytes();
  }

  void ensureParsed() {
    if (!parsed) {
      parsed = true;
      pos = 0;
      readBody();
    }
  }

  void writeNumber(ByteTextBuffer b, int value, int octets) {
    for (int i = octets - 1; i >= 0; i--) {
      b.write(new byte[] {(byte) (value >> 8 * i)}, 1);
    }
  }

  int readNumber(int octets) {
    checkLength(octets);
    int v = 0;
    for (int i = 0; i < octets; i++) {
      v = v << 8 | body[pos++] & 0xFF;
    }
    return v;
  }

  /** Reads len octets (-1: the rest of the body) into b. */
  void readField(ByteTextBuffer b, int len) {
    if (len < 0) {
      len = body.length - pos;
    }
    checkLength(len);
    b.write(Arrays.copyOfRange(body, pos, pos + len), len);
    pos += len;
  }

  private void checkLength(int n) {
    if (pos + n > body.length) {
      throw new AsnException(446, "Error decoding: subpacket body too short.");
    }
  }

  protected abstract void writeBody(ByteTextBuffer buffer) throws AsnException;

  protected abstract void readBody() throws AsnException;

  @Override
  public String toString() {
    output.reset();
    output.append("Subpacket type: " + type + (critical ? " (critical)" : ""));
    return output.getText();
  }
}
