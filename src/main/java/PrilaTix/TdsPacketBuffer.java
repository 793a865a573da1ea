package PrilaTix;

import java.io.ByteArrayOutputStream;

/** A growing buffer of TDS token bytes, written little-endian. */
public class TdsPacketBuffer {
  private ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void writeByte(int b) {
    this.out.write(b);
  }

  public void writeShort(int v) {
    this.out.write(v);
    this.out.write(v >> 8);
  }

  public void writeInt(int v) {
    writeShort(v);
    writeShort(v >> 16);
  }

  public void writeLong(long v) {
    writeInt((int)v);
    writeInt((int)(v >> 32));
  }

  /** A USHORT length prefix (0xFFFF marks a null value). */
  public void writeLength(int length) {
    writeShort(length);
  }

  public void writeBytes(byte[] b) {
    this.out.write(b, 0, b.length);
  }

  public int size() {
    return this.out.size();
  }

  public byte[] toBytes() {
    return this.out.toByteArray();
  }

  public void reset() {
    this.out.reset();
  }
}
