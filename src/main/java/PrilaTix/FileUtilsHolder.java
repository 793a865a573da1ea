/*
 * Joins a directory and a file name by delegating to StringUtil.joinPath.
 */
package PrilaTix;

/** File path helpers. */
public class FileUtilsHolder {
  public static String combine(String directory, String file) {
    return StringUtil.joinPath(directory, file);
  }
}
