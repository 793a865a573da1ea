package PrilaTix;

import java.util.Vector;

/**
 * A list of strings that can also hold ints.
 */
class ValueList extends Vector<Object> {
  @Override
  public synchronized String get(int index) {
    return (String) super.get(index);
  }

  void setInt(int index, int value) {
    set(index, value);
  }

  int getInt(int index) {
    return (Integer) super.get(index);
  }
}
