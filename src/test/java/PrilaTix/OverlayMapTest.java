/*
 * Checks how OverlayMap keeps mapping lists per table and location, each added with a true or
 * false flag, and how getRanges combines them.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class OverlayMapTest {
  /**
   * Gives each column its position in the list as its index, then marks the whole list incomplete
   * when complete is false.
   */
  private static MappingList mappings(boolean complete, String... columns) {
    MappingList list = new MappingList();
    for (String c : columns)
      list.add(new Mapping(c, list.size()));
    if (!complete)
      list.markIncomplete();
    return list;
  }

  @Test
  void rangesMergeWithCompleteOverflowShiftedByOffset() throws Exception {
    FromClause t = new FromClause("t");
    Location owner = new Location("t", null, 0, 10);
    Location a = new Location("a", owner, 0, 2), b = new Location("b", owner, 2, 4), c = new Location("c", owner, 4, 6);
    a.setOffset(5);
    OverlayMap map = new OverlayMap();
    map.addRange(t, a, mappings(true, "x"), true);
    map.addRange(t, b, mappings(false, "y"), true);
    map.addRange(t, b, mappings(true, "y2"), false);
    map.addRange(t, c, mappings(false, "z"), false);
    map.addRange(t, a, mappings(true, "x2"), false);
    // From the five adds, a's two complete lists merge into two mappings and b yields the complete
    // y2 list first. c was added only as an incomplete list with false and is absent, which leaves
    // two ranges.
    TreeMap<Location, MappingList> ranges = map.getRanges(t, 2);
    assertEquals(2, map.getRanges(t, 2).get(a).size(), "merged again on each call, not into the kept list");
    assertEquals(2, ranges.size());
    // a was given offset 5 and getRanges was passed 2; the first range reports 3.
    assertEquals(3, ranges.firstKey().getOffset());
    assertEquals("y2", ranges.get(b).get(0).getColumn());
    assertNull(map.getRanges(new FromClause("u"), 0));
  }
}
