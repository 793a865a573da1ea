package PrilaTix;

/**
 * Finds the index of a result column by name.
 */
public interface ColumnResolver {
  String[] getNames();

  int resolveIndex(String name);
}
