package PrilaTix;

import java.io.ByteArrayOutputStream;

/** Pending output of a deflate encoder: bits are packed LSB first, whole bytes wait to be drained. */
class BitCoder {
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private byte[] ready = new byte[0];
  private int readyPos;
  private int bits;
  private int bitCount;

  void reset() {
    pending.reset();
    ready = new byte[0];
    readyPos = 0;
    bits = 0;
    bitCount = 0;
  }

  /** Nothing is waiting to be drained. */
  boolean isComplete() {
    return bitCount == 0 && pending.size() == 0 && readyPos == ready.length;
  }

  /** Drains up to {@code count} whole bytes into {@code out}; returns how many. */
  int encode(byte[] out, int start, int count) {
    if (readyPos == ready.length) {
      ready = pending.toByteArray();
      readyPos = 0;
      pending.reset();
    }
    int n = Math.min(count, ready.length - readyPos);
    System.arraycopy(ready, readyPos, out, start, n);
    readyPos += n;
    return n;
  }

  /** Appends the low {@code n} bits of {@code value}, least significant first. */
  void writeBits(int value, int n) {
    bits |= (value & ((1 << n) - 1)) << bitCount;
    bitCount += n;
    while (bitCount >= 8) {
      pending.write(bits);
      bits >>>= 8;
      bitCount -= 8;
    }
  }

  /** Pads the pending bits with zeros to a byte boundary. */
  void flushBits() {
    if (bitCount > 0) {
      writeBits(0, 8 - bitCount);
    }
  }
}
