/*
 * Collects bytes in a growable in-memory stream and reads or writes them as UTF-8 text; setText
 * and setBytes clear it before writing, while write and append add to the end.
 */
package PrilaTix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Growable byte buffer with a UTF-8 text view.
 */
class ByteTextBuffer {
  private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

  byte[] getBytes() {
    // toByteArray returns a new copy, so changing the returned array does not change the buffer.
    return buf.toByteArray();
  }

  int getLength() {
    return buf.size();
  }

  void reset() {
    buf.reset();
  }

  void write(byte[] b, int len) {
    buf.write(b, 0, len);
  }

  void append(String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    write(b, b.length);
  }

  String getText() {
    return new String(getBytes(), StandardCharsets.UTF_8);
  }

  void setText(String s) {
    reset();
    if (s != null) {
      append(s);
    }
  }

  void setBytes(byte[] b) {
    reset();
    write(b, b.length);
  }

  boolean textEquals(String s) {
    return getText().equals(s);
  }
}
