/*
 * Holds rows in a TreeMap keyed by GroupKey, so values() returns them in key order; a null key
 * maps to one shared empty key. addRow keeps only the first row of each key, while put appends
 * every row.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Rows by key, in key order: the first row of a group (addRow/getGroup) or every row of a key (put).
 */
public class GroupBuffer {
  /**
   * Stands in for a null key; having no parts, it compares equal to other empty keys and sorts
   * before any key with parts.
   */
  private static final GroupKey NO_KEY = new GroupKey(new Value[0], null);

  private final TreeMap<GroupKey, List<Row>> groups = new TreeMap<GroupKey, List<Row>>();

  private static GroupKey keyOf(GroupKey key) {
    return key == null ? NO_KEY : key;
  }

  public void addRow(GroupKey key, Row row) {
    List<Row> rows = groups.computeIfAbsent(keyOf(key), k -> new ArrayList<Row>());
    // Later rows of an existing key are dropped, so the group keeps the first row it saw.
    if (rows.isEmpty())
      rows.add(row);
  }

  public Row getGroup(GroupKey key) {
    // Precondition: a row was added under this key, otherwise get returns null and the call fails.
    return groups.get(keyOf(key)).get(0);
  }

  public void put(GroupKey key, Row row) {
    groups.computeIfAbsent(keyOf(key), k -> new ArrayList<Row>()).add(row);
  }

  public List<Row> values() {
    List<Row> rows = new ArrayList<Row>();
    for (List<Row> group : groups.values())
      rows.addAll(group);
    return rows;
  }

  public boolean isEmpty() {
    return groups.isEmpty();
  }

  public void clear() {
    groups.clear();
  }
}
