package PrilaTix;

import java.util.List;

/** A bag of named string values: a row, the inputs of an op, or the attributes of an item. */
public interface ColumnDefinition {
  String get(String name);

  /** The index-th value of a repeated name (name#1, name#2, ...); index 0 is also the plain name. */
  String getString(String name, int index) throws QueryException;

  int getCount(String name);

  String[] getNames();

  List<String> getKeys();

  void put(String name, String value);

  void remove(String name);

  /** True when the row's values are also read by position (RowBuilder). */
  default boolean hasColumnIndex() {
    return false;
  }
}
