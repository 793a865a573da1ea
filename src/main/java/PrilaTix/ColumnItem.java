package PrilaTix;

/** A named column of a column list. */
public interface ColumnItem {
  String getName();
}
