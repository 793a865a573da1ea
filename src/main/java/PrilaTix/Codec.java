package PrilaTix;

/**
 * Number and path codecs.
 */
class Codec {
  /** Parses hex digits. */
  public static long parseHex(String hex) {
    return Long.parseLong(hex, 16);
  }

  /** Parses up to 16 hex digits as a 64-bit value. */
  public static long parseHexLong(String hex) {
    return Long.parseUnsignedLong(hex, 16);
  }
}
