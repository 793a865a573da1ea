package PrilaTix;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * A block of rows read ahead from a source, replayed for each row joined to them.
 */
public class RowQueue {
  private final TreeMap<RowKey, RowEntry> index;
  private Iterator<RowEntry> cursor;
  private int capacity;

  public RowQueue(TreeMap<RowKey, RowEntry> index) {
    this.index = index;
    index.clear();
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  public int count() {
    return index.size();
  }

  /** Queues the row; false when there is none or the queue is full. */
  public boolean accept(Row row) {
    if (row == null || index.size() >= capacity)
      return false;
    index.put(new RowKey(index.size()), new RowEntry(row));
    return true;
  }

  public void reset(Row joinRow) {
    cursor = index.values().iterator();
  }

  public Row next() {
    return cursor != null && cursor.hasNext() ? cursor.next().row : null;
  }

  public void clear() {
    index.clear();
    cursor = null;
  }
}
