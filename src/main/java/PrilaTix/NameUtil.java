package PrilaTix;

/**
 * Parts of dotted names such as "Section.Group.Key".
 */
class NameUtil {
  /** The part before the first dot (the whole name if it has none). */
  public static String firstPart(String name) {
    int dot = name.indexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  /** The part after the last dot (the whole name if it has none). */
  public static String lastPart(String name) {
    return name.substring(name.lastIndexOf('.') + 1);
  }
}
