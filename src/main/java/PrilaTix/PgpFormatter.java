package PrilaTix;

/**
 * Text forms of OpenPGP values.
 */
class PgpFormatter {
  /** A byte as two upper-case hex digits. */
  public static String formatByte(byte b) {
    return String.format("%02X", b & 0xff);
  }
}
