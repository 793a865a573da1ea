package PrilaTix;

import java.util.HashMap;
import java.util.Vector;

/** Builds a row into the values of an item; once ready, its values are also read by position in the order put. */
public class RowBuilder extends EntityMetadata {
  private final Vector<String> values = new Vector<>();
  private final HashMap<String, Integer> columnIndex = new HashMap<>();
  private boolean ready;

  public RowBuilder(EntityMetadata metadata) {
    super(metadata);
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  @Override
  public void put(String name, String value) {
    super.put(name, value);
    Integer i = this.columnIndex.get(name.toLowerCase());
    if (i == null) {
      this.columnIndex.put(name.toLowerCase(), this.values.size());
      this.values.add(value);
    } else {
      this.values.set(i, value);
    }
  }

  @Override
  public boolean hasColumnIndex() {
    return this.ready;
  }

  /** The position of each column, by lower-cased name. */
  public HashMap<String, Integer> getColumnIndex() {
    return this.columnIndex;
  }

  public Vector<String> getValues() {
    return this.values;
  }

  public RowBuilder getData() {
    return this;
  }

  /** The value at the accessor's column name. */
  public String read(ColumnAccessor accessor, boolean ignoreCase) {
    return (accessor == null) ? null : get(accessor.getName());
  }
}
