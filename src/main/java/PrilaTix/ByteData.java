package PrilaTix;

/**
 * A key or other byte value.
 */
class ByteData extends HashBuffer {
  void copyFrom(byte[] b, int len) {
    clear();
    write(b, len);
  }
}
