/*
 * Keeps an ordered list of values under a fixed descriptor; equals and hashCode both use the
 * descriptor and the values in order, so rows with equal descriptors and equal value lists match
 * as map keys.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A row of values; its descriptor is the row's position in its source, so that a row read again hashes the same.
 */
public class Row implements Iterable<Value> {
  private final int descriptor;
  private final List<Value> values = new ArrayList<Value>();

  public Row(int descriptor) {
    this.descriptor = descriptor;
  }

  public int getDescriptor() {
    return descriptor;
  }

  /**
   * The copy gets its own list holding the same value objects, so append, set or remove on either
   * row leaves the other's list as it was.
   */
  public Row copy() {
    Row row = new BasicRow(descriptor);
    row.values.addAll(values);
    return row;
  }

  public void append(Value value) {
    values.add(value);
  }

  public Value get(int index) {
    return values.get(index);
  }

  public void set(int index, Value value) {
    values.set(index, value);
  }

  public void remove(int index) {
    values.remove(index);
  }

  public int size() {
    return values.size();
  }

  @Override
  public Iterator<Value> iterator() {
    return values.iterator();
  }

  @Override
  public int hashCode() {
    return Objects.hash(descriptor, values);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Row && ((Row) o).descriptor == descriptor && ((Row) o).values.equals(values);
  }
}
