/*
 * An ordered list of FilterItem entries that can be searched by name or alias.
 */
package PrilaTix;

import java.util.Vector;

public class FilterSet {
  private Vector<FilterItem> entries = new Vector<FilterItem>();

  public FilterSet add(FilterItem item) {
    entries.add(item);
    return this;
  }

  public Vector<FilterItem> getEntries() {
    return entries;
  }

  /**
   * The query is normalized but entries are compared as stored, by exact equality. find returns
   * the first matching entry, or null when none matches.
   */
  public boolean contains(String s) {
    s = NameNormalizer.normalize(s);
    for (FilterItem item : entries) {
      if (s.equals(item.getName()) || s.equals(item.getAlias()))
        return true;
    }
    return false;
  }

  public FilterItem find(String s) {
    s = NameNormalizer.normalize(s);
    for (FilterItem item : entries) {
      if (s.equals(item.getName()) || s.equals(item.getAlias()))
        return item;
    }
    return null;
  }
}
