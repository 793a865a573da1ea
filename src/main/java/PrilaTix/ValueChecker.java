package PrilaTix;

import java.io.File;

/** Checks on values. */
public class ValueChecker {
  public static boolean isFile(String location) {
    return new File(location).isFile();
  }
}
