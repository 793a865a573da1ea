package PrilaTix;

import java.io.File;

/** Helpers for names of files and items. */
public final class NameUtils {
  private NameUtils() {
  }

  /** The last part of a path: its file name. */
  public static String shortName(String path) {
    return path == null ? null : new File(path).getName();
  }
}
