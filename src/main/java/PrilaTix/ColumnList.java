package PrilaTix;

import java.util.ArrayList;

/** An ordered list of statement nodes; prints as a comma separated SQL list. */
public class ColumnList<T> extends ArrayList<T> {
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (T item : this) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(item);
    }
    return sb.toString();
  }
}
