package PrilaTix;

/** Path helpers. */
public class PathUtils {
  /** Trims the path and unifies its separators to '/'. */
  public static String normalize(String path) {
    return path.trim().replace('\\', '/');
  }
}
