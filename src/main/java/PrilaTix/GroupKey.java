package PrilaTix;

import java.util.Arrays;

/**
 * The key of a group, a DISTINCT row or a sort position: values compared in turn, each ascending or descending.
 */
public class GroupKey extends LiteralValue implements Comparable<GroupKey> {
  private final Value[] parts;
  private final boolean[] ascending;

  public GroupKey(Value[] parts, boolean[] ascending) {
    super(null);
    this.parts = parts;
    this.ascending = ascending;
  }

  @Override
  public int compareTo(GroupKey other) {
    for (int i = 0; i < parts.length && i < other.parts.length; i++) {
      int r = compare(parts[i].getValue(), other.parts[i].getValue());
      if (r != 0)
        return ascending == null || ascending[i] ? r : -r;
    }
    return parts.length - other.parts.length;
  }

  @Override
  public int compareTo(DataValue other) {
    return other instanceof GroupKey ? compareTo((GroupKey) other) : 1;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GroupKey && compareTo((GroupKey) o) == 0;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }
}
