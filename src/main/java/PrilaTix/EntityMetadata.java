/*
 * Stores string values by name in insertion order and resolves names through keyOf, which prefers
 * an exact match and otherwise, when ignoring case, takes the first stored key that is equal
 * ignoring case. Repeated values use the suffixes #1, #2 and so on, which getString with an index
 * and getCount read. The protected constructor shares one map between instances, and a separate
 * child list supports item lookup by name pattern.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** An ordered bag of named string values; names match ignoring case unless told otherwise. */
public class EntityMetadata implements ConfigSource {
  private final Map<String, String> values;
  private boolean ignoreCase = true;

  public EntityMetadata() {
    this.values = new LinkedHashMap<>();
  }

  /** A view over the values of another item. */
  protected EntityMetadata(EntityMetadata shared) {
    // The map is shared, not copied, so puts through either instance are seen by both, while
    // ignoreCase stays per instance.
    this.values = shared.values;
  }

  public void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  private String keyOf(String name) {
    if (name == null || this.values.containsKey(name) || !this.ignoreCase) {
      return name;
    }
    // Scans in insertion order, so with keys Name and NAME stored, the earlier one wins.
    for (String key : this.values.keySet()) {
      if (key.equalsIgnoreCase(name)) {
        return key;
      }
    }
    // With no match, put adds the name under the caller's spelling.
    return name;
  }

  @Override
  public String get(String name) {
    return this.values.get(keyOf(name));
  }

  @Override
  public String getString(String name) {
    return get(name);
  }

  @Override
  public String getString(String name, int index) {
    String value = (index == 0) ? get(name) : null;
    // Index 0 reads the plain name and falls back to name#1; index 2 reads name#3.
    return (value != null) ? value : get(name + "#" + (index + 1));
  }

  @Override
  public int getCount(String name) {
    int count = 0;
    // Counting stops at the first gap, so with a#1 and a#3 stored the count is 1.
    while (get(name + "#" + (count + 1)) != null) {
      count++;
    }
    // A lone plain name counts as one value.
    return (count == 0 && get(name) != null) ? 1 : count;
  }

  @Override
  public String[] getNames() {
    return this.values.keySet().toArray(new String[0]);
  }

  @Override
  public List<String> getKeys() {
    return new ArrayList<>(this.values.keySet());
  }

  @Override
  public void put(String name, String value) {
    String key = keyOf(name);
    if (value == null) {
      this.values.remove(key);
    } else {
      this.values.put(key, value);
    }
  }

  @Override
  public void remove(String name) {
    this.values.remove(keyOf(name));
  }

  private final Vector<EntityMetadata> children = new Vector<>();

  public void setAttribute(String name, String value) {
    put(name, value);
  }

  /** The value of a name, matched ignoring case or not. */
  public String findAttribute(String name, boolean ignoreCase) {
    for (Map.Entry<String, String> e : this.values.entrySet()) {
      // Uses the ignoreCase argument, not the instance flag.
      if (ignoreCase ? e.getKey().equalsIgnoreCase(name) : e.getKey().equals(name)) {
        return e.getValue();
      }
    }
    return null;
  }

  /** The names that match a wildcard pattern (all names when it is null). */
  public Vector<String> getAttributeNames(String pattern, boolean ignoreCase) {
    Vector<String> names = new Vector<>();
    for (String name : this.values.keySet()) {
      if (pattern == null || (ignoreCase ? WildcardMatcher.matchesFromIgnoreCase(name.toCharArray(), 0,
          pattern.toCharArray(), 0, true) : WildcardMatcher.matches(name, pattern))) {
        names.add(name);
      }
    }
    return names;
  }

  public Vector<String> findAttributeNames(String pattern) {
    return getAttributeNames(pattern, false);
  }

  /** The child items that have a name matching the pattern. */
  public Vector<EntityMetadata> getItems(String pattern) {
    Vector<EntityMetadata> items = new Vector<>();
    for (EntityMetadata child : this.children) {
      // Children's names are matched case-sensitively, and a child with any matching name is
      // included.
      if (!child.getAttributeNames(pattern, false).isEmpty()) {
        items.add(child);
      }
    }
    return items;
  }

  public Vector<EntityMetadata> getChildren() {
    return this.children;
  }

  /** A copy of the values. */
  public EntityMetadata copy() {
    // Only values are copied; the copy has no children and the default case setting.
    EntityMetadata copy = new EntityMetadata();
    copy.values.putAll(this.values);
    return copy;
  }

  @Override
  public String toString() {
    return this.values.toString();
  }
}
