package PrilaTix;

import java.util.Comparator;

/** Orders column and source names without regard to case; a missing name comes first. */
public class ColumnNameComparator implements Comparator<String> {
  @Override
  public int compare(String a, String b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    return a.compareToIgnoreCase(b);
  }
}
