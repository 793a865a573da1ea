package PrilaTix;

/**
 * A key or other byte value.
 */
class ByteData extends ByteTextBuffer {
  void copyFrom(byte[] b, int len) {
    // Replaces the contents with the first len bytes of b.
    reset();
    write(b, len);
  }
}
