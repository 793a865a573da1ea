package PrilaTix;

/** Strips identifier quotes ([x], "x", `x`) from a name. */
public class NameNormalizer {
  public static String normalize(String name) {
    if (name == null) {
      return null;
    }
    String n = name.trim();
    if (n.length() >= 2 && ((n.startsWith("[") && n.endsWith("]")) || (n.startsWith("\"") && n.endsWith("\""))
        || (n.startsWith("`") && n.endsWith("`")))) {
      return n.substring(1, n.length() - 1);
    }
    return n;
  }
}
