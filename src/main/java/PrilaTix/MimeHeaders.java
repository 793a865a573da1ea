/*
 * Parses a raw header block with CRLF line breaks into an ordered list of MimeHeader name and
 * content pairs, and writes such lists back out as text. parseInto does the parsing: it joins
 * folded continuation lines, splits each logical line at its first colon outside double quotes and
 * appends the pair. serialize produces the reverse text. An instance holds the raw text and its
 * parsed list, while the static helpers take any Vector of MimeHeader objects directly.
 */
package PrilaTix;

import java.util.Vector;

class MimeHeaders {
    private String value = "";
    private Vector headers = new Vector();

    /**
     * Only space and tab count, and they are the characters that mark a folded continuation line.
     */
    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t';
    }

    MimeHeaders() {
    }

    /**
     * Parses at once; after the no-argument constructor the list stays empty until setValue and
     * then unfold are called.
     */
    MimeHeaders(String headersValue) {
        setValue(headersValue);
        unfold();
    }

    public void setValue(String headersValue) {
        this.value = headersValue;
    }

    public int size() {
        return this.headers.size();
    }

    public String getName(int index) {
        return ((MimeHeader) this.headers.elementAt(index)).getName();
    }

    public String getContent(int index) {
        return ((MimeHeader) this.headers.elementAt(index)).getContent();
    }

    public void unfold() {
        parseInto(this.headers, this.value);
    }

    /**
     * Returns the text before the first colon, or the whole string if there is none. A line
     * starting with space or tab, null or empty input gives an empty name; unlike parseInto,
     * colons inside quotes are not skipped and the name is not trimmed.
     */
    static String nameOf(String foldedHeader) {
        if (foldedHeader == null || foldedHeader.length() == 0 || isWhitespace(foldedHeader.charAt(0))) {
            return "";
        }
        int colon = foldedHeader.indexOf(':');
        if (colon == -1) {
            colon = foldedHeader.length();
        }
        return foldedHeader.substring(0, colon);
    }

    /**
     * Takes the text after ": " when present, then the text after a bare colon, and empty when
     * there is no colon. Continuation lines are returned whole, and null becomes empty.
     */
    static String contentOf(String foldedHeader) {
        if (foldedHeader == null || foldedHeader.length() == 0 || isWhitespace(foldedHeader.charAt(0))) {
            return foldedHeader == null ? "" : foldedHeader;
        }
        int colon = foldedHeader.indexOf(": ");
        if (colon != -1) {
            return foldedHeader.substring(colon + 2);
        }
        int colon2 = foldedHeader.indexOf(':');
        return colon2 == -1 ? "" : foldedHeader.substring(colon2 + 1);
    }

    public static void parseInto(Vector headers, String value) {
        // Previous contents are discarded, so the vector reflects only this value.
        headers.clear();
        if (value != null && value.length() != 0) {
            int pos = 0;
            while (pos < value.length()) {
                String unfolded = "";
                while (pos < value.length()) {
                    int crlf = value.indexOf("\r\n", pos);
                    if (crlf == -1) {
                        int start = pos;
                        pos = value.length();
                        unfolded = unfolded + value.substring(start);
                        break;
                    }
                    unfolded = unfolded + value.substring(pos, crlf);
                    pos = crlf + 2;
                    // A CRLF followed by space or tab is a fold: the CRLF stays inside the logical
                    // line and reading goes on. Any other CRLF, or one at the very end, closes the
                    // line. Example: "A: 1\r\n 2\r\nB: 3" yields A with "1\r\n 2" and B with "3".
                    if (pos == value.length() || !isWhitespace(value.charAt(pos))) {
                        break;
                    }
                    unfolded = unfolded + "\r\n";
                }
                // Blank lines produce an empty logical line and are skipped.
                if (unfolded.length() != 0) {
                    int colonPos = 0;
                    boolean inQuotes = false;
                    while (colonPos < unfolded.length()) {
                        char c = unfolded.charAt(colonPos);
                        // Quote tracking stops a colon inside quotes from ending the name; a
                        // logical line with no colon outside quotes is dropped.
                        if (c == '\"') {
                            inQuotes = !inQuotes;
                        }
                        if (c == ':' && !inQuotes) {
                            break;
                        }
                        colonPos++;
                    }
                    if (colonPos < unfolded.length()) {
                        String headerName = unfolded.substring(0, colonPos).trim();
                        colonPos++;
                        while (colonPos < unfolded.length() && isWhitespace(unfolded.charAt(colonPos))) {
                            colonPos++;
                        }
                        String headerContent = unfolded.substring(colonPos).trim();
                        // A line with an empty name, such as one starting with a colon, passes its
                        // content to the previous header's setContent instead of adding an entry.
                        // As the first line, it becomes a nameless header.
                        if (headerName.length() == 0 && !headers.isEmpty()) {
                            ((MimeHeader) headers.lastElement()).setContent(headerContent);
                        } else {
                            headers.addElement(new MimeHeader(headerName, headerContent));
                        }
                    }
                }
            }
        }
    }

    public static String serialize(Vector headers) {
        String rv = "";
        int i = 0;
        while (i < headers.size()) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            if (h.getName().length() > 0) {
                rv = rv + h.getName() + ":";
            }
            // Nameless headers are written as a space, the content and CRLF, and that leading
            // space makes them read back as a continuation of the line before.
            rv = rv + " " + h.getContent() + "\r\n";
            i++;
        }
        return rv;
    }

    public static boolean hasHeader(Vector headers, String headerName) {
        for (int i = 0; i < headers.size(); i++) {
            if (((MimeHeader) headers.elementAt(i)).matchesName(headerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first header whose name matches, or null when none does or the vector is null;
     * hasHeader, by contrast, needs a non-null vector.
     */
    public static MimeHeader findHeader(Vector headers, String headerName) {
        if (headers == null) {
            return null;
        }
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            if (h.matchesName(headerName)) {
                return h;
            }
        }
        return null;
    }

    /**
     * Drops each CRLF followed by space or tab while keeping the whitespace, keeps a CRLF before
     * other text, and drops a trailing one: "a\r\n b\r\nc\r\n" gives "a b\r\nc".
     */
    public static String unfoldText(String text) {
        int pos = 0;
        String rv = "";
        while (pos < text.length()) {
            int crlf = text.indexOf("\r\n", pos);
            if (crlf < 0) {
                rv = rv + text.substring(pos);
                pos = text.length();
            } else {
                rv = rv + text.substring(pos, crlf);
                pos = crlf + 2;
                if (pos < text.length() && !isWhitespace(text.charAt(pos))) {
                    rv = rv + "\r\n";
                }
            }
        }
        return rv;
    }
}
