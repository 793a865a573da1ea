package PrilaTix;

/**
 * Block buffering and Merkle-Damgard padding shared by the SHA-2 digests: compress() runs on
 * each full {@code buffer}; pad() appends 0x80, zeros and the big-endian bit count in the last
 * eighth of a block (8 bytes for SHA-256, 16 for SHA-512).
 */
abstract class BlockDigest extends HashAlgorithm {
  protected byte[] buffer;
  protected long count;

  BlockDigest(int blockBytes) {
    buffer = new byte[blockBytes];
  }

  protected abstract void compress();

  @Override
  protected void update(byte[] data, int offset, int length) {
    for (int i = 0; i < length; i++) {
      buffer[(int) (count++ % buffer.length)] = data[offset + i];
      if (count % buffer.length == 0) {
        compress();
      }
    }
  }

  protected void pad() {
    long bits = count << 3;
    int lenBytes = buffer.length / 8;
    update(new byte[] {(byte) 0x80}, 0, 1);
    while (count % buffer.length != buffer.length - lenBytes) {
      update(new byte[1], 0, 1);
    }
    byte[] len = new byte[lenBytes];
    for (int i = 0; i < 8; i++) {
      len[lenBytes - 1 - i] = (byte) (bits >>> (8 * i));
    }
    update(len, 0, lenBytes);
  }

  /** Copies the buffered bytes and the count of {@code source}. */
  protected void copyBlock(BlockDigest source) {
    count = source.count;
    buffer = source.buffer.clone();
  }
}
