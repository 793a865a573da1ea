/*
 * Splits one parameter string of the form name[index]=value into its parts and converts the value
 * on demand. The constructor does all the parsing: text without = becomes a bare flag, a
 * double-quoted value is unquoted and optionally unescaped, and a bracketed index is cut out of
 * the name. The getters and as* converters then read those fields, throwing KeyException 202 when
 * the value cannot be read as the requested type.
 */
package PrilaTix;

public class ParamParser {
    private String name;
    private String value;
    private boolean flagOnly;
    private int intValue;
    private String index;

    public ParamParser(String text) {
        this(text, false);
    }

    /**
     * Example: items[3] = "a\tb" with unescape true gives name items, index 3, and a value of a,
     * tab, b; without unescape, the backslash pair stays as written. Null or empty text leaves
     * name, value and index empty.
     */
    public ParamParser(String text, boolean unescape) {
        this.name = "";
        this.value = "";
        this.flagOnly = false;
        this.intValue = -1;
        this.index = "";
        if (text != null && text.length() != 0) {
            int eq = text.indexOf("=");
            if (eq == -1) {
                this.flagOnly = true;
                this.name = text.trim();
            } else {
                this.name = text.substring(0, eq).trim();
                // An = at the end leaves the value empty.
                if (eq < text.length() - 1) {
                    this.value = text.substring(eq + 1).trim();
                }
                if (this.value.startsWith("\"")) {
                    int endPos = this.value.length();
                    // The closing quote is removed only if present, so an unterminated "abc gives
                    // abc and a lone quote gives an empty value.
                    if (endPos > 1 && this.value.charAt(endPos - 1) == '\"') {
                        endPos--;
                    }
                    this.value = this.value.substring(1, endPos);
                    if (unescape) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < this.value.length(); i++) {
                            // A backslash before r, n or t becomes CR, LF or tab. Before any other
                            // character the backslash is dropped and that character kept, and a
                            // backslash in last position stays.
                            if (this.value.charAt(i) != '\\' || i + 1 >= this.value.length()) {
                                sb.append(this.value.charAt(i));
                            } else {
                                i++;
                                if (this.value.charAt(i) == 'r') {
                                    sb.append('\r');
                                } else if (this.value.charAt(i) == 'n') {
                                    sb.append('\n');
                                } else if (this.value.charAt(i) == 't') {
                                    sb.append('\t');
                                } else {
                                    sb.append(this.value.charAt(i));
                                }
                            }
                        }
                        this.value = sb.toString();
                    }
                }
            }
            // Without ] the index runs to the end of the name; text after ] is kept, so a[1]b
            // becomes name ab with index 1.
            int s = this.name.indexOf("[");
            if (s != -1) {
                int e = this.name.indexOf("]", s);
                if (e < 0) {
                    e = this.name.length();
                }
                if (e != s) {
                    this.index = this.name.substring(s + 1, e).trim();
                }
                this.name = this.name.substring(0, s) + (e == this.name.length() ? "" : this.name.substring(e + 1));
            }
        }
    }

    /**
     * Parses the index lazily and caches it. -1 is returned when the index is empty or not an
     * integer, and parsing is tried again on each call while the cached value is negative.
     */
    public int getIntValue() {
        if (this.intValue < 0) {
            try {
                this.intValue = Integer.parseInt(this.index);
            } catch (Exception e) {
            }
        }
        return this.intValue;
    }

    public boolean isFlagOnly() {
        return this.flagOnly;
    }

    public boolean matches(String pattern) {
        return WildcardMatcher.matches(this.name, pattern);
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public boolean asBoolean() throws KeyException {
        String s = this.value.toLowerCase().trim();
        // Case and surrounding spaces are ignored; anything other than 1/yes/true or 0/no/false
        // throws.
        if (s.equals("1") || s.equals("yes") || s.equals("true")) {
            return true;
        }
        if (s.equals("0") || s.equals("no") || s.equals("false")) {
            return false;
        }
        throw new KeyException(202, "Error parsing boolean value \"" + this.name + "\": [" + this.value + "]");
    }

    public int asInt() throws KeyException {
        String s = this.value.toLowerCase().trim();
        try {
            // A 0x prefix selects hexadecimal through Codec.parseHex, with the result narrowed to
            // int; otherwise the value is read as decimal. Any exception is reported as
            // KeyException 202 naming the parameter and its raw value.
            if (s.startsWith("0x")) {
                return (int) Codec.parseHex(s.substring(2));
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            throw new KeyException(202, "Error parsing integer value \"" + this.name + "\": [" + this.value + "]");
        }
    }

    public long asLong() throws KeyException {
        String s = this.value.toLowerCase().trim();
        try {
            if (s.startsWith("0x")) {
                return Codec.parseHexLong(s.substring(2));
            }
            return Long.parseLong(s);
        } catch (Exception e) {
            throw new KeyException(202, "Error parsing long value \"" + this.name + "\": [" + this.value + "]");
        }
    }
}
