package PrilaTix;

import java.io.ByteArrayOutputStream;

/** Growing byte array. */
class ByteArrayBuilder extends ByteArrayOutputStream {
  void append(byte[] bytes, int offset, int length) {
    write(bytes, offset, length);
  }
}
