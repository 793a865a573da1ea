package PrilaTix;

import java.util.TreeMap;

/**
 * Ranges of mapped columns per FROM source.
 */
public interface RangeRegistry {
  void addRange(FromClause table, Location range, MappingList mappings, boolean isRow);

  TreeMap<Location, MappingList> getRanges(FromClause table, int offset) throws Exception;
}
