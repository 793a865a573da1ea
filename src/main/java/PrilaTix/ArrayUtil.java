package PrilaTix;

/** Array copy helper. */
final class ArrayUtil {
  private ArrayUtil() {
  }

  static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
    System.arraycopy(source, sourceOffset, target, targetOffset, length);
  }
}
