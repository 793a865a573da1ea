package PrilaTix;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Number, path and byte codecs.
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

  /**
   * Resolves a file path: an absolute path ("/x", "\\x", "C:...") stands as it is, a relative one
   * is taken from the base directory. The configuration gives no base of its own.
   */
  public static String resolvePath(ConnectionConfig cm, String baseDir, String path) throws SqlException {
    if (path.startsWith("/") || path.startsWith("\\") || path.matches("[A-Za-z]:.*")) {
      return path;
    }
    if (StringUtil.isEmpty(baseDir)) {
      throw new SqlException("Codec", "No directory to resolve the relative path " + path);
    }
    return baseDir + "/" + path;
  }

  /** Uses '/' as the separator and removes empty, "." and ".." segments. */
  public static String normalizePath(String path) {
    String p = path.replace('\\', '/');
    java.util.Deque<String> parts = new java.util.ArrayDeque<>();
    for (String part : p.split("/")) {
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) {
        parts.removeLast();
      } else if (!part.isEmpty() && !part.equals(".")) {
        parts.addLast(part);
      }
    }
    return (p.startsWith("/") ? "/" : "") + String.join("/", parts);
  }

  static byte[] slice(byte[] data, int offset, int length) {
      return Arrays.copyOfRange(data, offset, offset + length);
  }

  static byte[] encode(String text, String charset) {
      return text == null ? null : text.getBytes(Charset.forName(charset));
  }
}
