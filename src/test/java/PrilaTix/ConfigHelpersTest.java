/*
 * Checks how single name=value settings are split and converted, and that named values match their
 * name exactly.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigHelpersTest {

  @Test
  void namedValueMatchesItsNameExactly() {
    NamedValue v = new NamedValue("a", SqlKind.STRING);
    assertTrue(v.matchesName("a"));
    // Matching is case-sensitive, so A misses.
    assertFalse(v.matchesName("A"));
  }

  @Test
  void paramParserTokens() throws Exception {
    ParamParser p = new ParamParser("Timeout=30");
    assertEquals("Timeout", p.getName());
    assertEquals(30, p.asInt());
    assertTrue(p.matches("Time*"));
    assertTrue(new ParamParser("flag").isFlagOnly());
    ParamParser indexed = new ParamParser("col[3]=v");
    assertEquals("col", indexed.getName());
    assertEquals(3, indexed.getIntValue());
    assertEquals("v", indexed.getValue());
    // With the second argument true, \t becomes a tab and \" a quote; without it, the backslash
    // sequences stay as typed.
    assertEquals("a\tb\"", new ParamParser("x=\"a\\tb\\\"\"", true).getValue());
    assertEquals("a\\tb", new ParamParser("x=\"a\\tb\"").getValue());
    assertEquals(31, new ParamParser("n=0x1F").asInt());
    // 0x100000000 is 2^32, beyond the int range, so it is read with asLong.
    assertEquals(0x1_0000_0000L, new ParamParser("n=0x100000000").asLong());
    assertTrue(new ParamParser("b=Yes").asBoolean());
    KeyException e = assertThrows(KeyException.class, () -> new ParamParser("x=maybe").asBoolean());
    assertEquals(202, e.getCode());
    assertEquals("Error parsing boolean value \"x\": [maybe]", e.getMessage());
  }
}
