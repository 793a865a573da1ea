package PrilaTix;

import java.util.HexFormat;

/**
 * Text forms of OpenPGP values: algorithm names (RFC 4880 9.1, 9.4; RFC 6637), hashes and bytes.
 */
class PgpFormatter {
  /**
   * Ids not listed come back as "Unknown (id)", so any octet can be shown.
   */
  static String getPublicKeyAlgorithmName(int id) {
    switch (id) {
      case 1: return "RSA (Encrypt or Sign)";
      case 2: return "RSA Encrypt-Only";
      case 3: return "RSA Sign-Only";
      case 16: return "Elgamal (Encrypt-Only)";
      case 17: return "DSA";
      case 18: return "ECDH";
      case 19: return "ECDSA";
      default: return "Unknown (" + id + ")";
    }
  }

  static String getHashAlgorithmName(int id) {
    switch (id) {
      case 1: return "MD5";
      case 2: return "SHA1";
      case 3: return "RIPEMD160";
      case 8: return "SHA256";
      case 9: return "SHA384";
      case 10: return "SHA512";
      case 11: return "SHA224";
      default: return "Unknown (" + id + ")";
    }
  }

  /** Appends the first len octets of hash as hex. */
  static void formatHash(byte[] hash, int len, ByteTextBuffer out) {
    out.append(HexFormat.of().withUpperCase().formatHex(hash, 0, len));
  }

  /** A byte as two upper-case hex digits. */
  public static String formatByte(byte b) {
    // Negative bytes still give two digits, e.g. (byte) -1 gives "FF".
    return HexFormat.of().withUpperCase().toHexDigits(b);
  }
}
