/*
 * Checks text helpers by direct calls: glob matching with *, ?, ranges and backslash escapes,
 * null-tolerant string comparison and emptiness checks, and the value ParamParser reads for a lone
 * quote.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TextMatchingTest {
    @Test
    void wildcardMatchesGlobs() {
        assertTrue(WildcardMatcher.matches("abc", "a*"));
        assertTrue(WildcardMatcher.matches("abc", "a?c"));
        assertTrue(WildcardMatcher.matches("abc", "a[a-c]c"));
        assertFalse(WildcardMatcher.matches("abc", "a[x-z]c"));
        // A reversed range c-a still matches b, so range bounds are accepted in either order.
        assertTrue(WildcardMatcher.matches("abc", "a[c-a]c"));
        // A backslash makes the next '*' literal, so it matches only a real asterisk.
        assertTrue(WildcardMatcher.matches("a*c", "a\\*c"));
        assertFalse(WildcardMatcher.matches("abc", "a\\*c"));
        assertTrue(WildcardMatcher.matches("", "*"));
        assertFalse(WildcardMatcher.matches("abc", "A*"));
        // matches is case-sensitive, while the array variant, called with start offsets 0 and the
        // flag true, ignores case.
        assertTrue(WildcardMatcher.matchesFromIgnoreCase("abc".toCharArray(), 0, "A*".toCharArray(), 0, true));
    }

    @Test
    void stringUtilComparesNullSafely() {
        assertTrue(StringUtil.equalsIgnoreCase("ABC", "abc"));
        assertFalse(StringUtil.equalsIgnoreCase("abc", null));
        // The result is exactly -1 here, not just any negative number.
        assertEquals(-1, StringUtil.compareIgnoreCase("ABC", "abd"));
        // A non-null string sorts after null.
        assertTrue(StringUtil.compareIgnoreCase("abc", null) > 0);
        assertTrue(StringUtil.equalsNullable(null, null));
        assertFalse(StringUtil.equalsNullable("a", "A"));
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        assertFalse(StringUtil.isEmpty(" "));
    }

    @Test
    void paramParserReadsALoneQuoteAsEmpty() {
        assertEquals("", new ParamParser("x=\"").getValue());
    }
}
