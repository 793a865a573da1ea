/*
 * Checks HPACK static table lookups by name and by name-value pair, then MimeHeaders parsing,
 * case-insensitive lookup, serialization and unfolding of header text.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class HeaderTablesTest {
    @Test
    void hpackStaticTableFollowsRfc7541() {
        HpackStaticTable t = new HpackStaticTable();
        // Indexes start at 1: ":method POST" is entry 3, ":status 404" entry 13, and a pair not in
        // the table gives -1; name lookup gives 8 for ":status".
        assertEquals(3, t.indexOfEntry(new HeaderField(":method", "POST")));
        assertEquals(13, t.indexOfEntry(new HeaderField(":status", "404")));
        assertEquals(-1, t.indexOfEntry(new HeaderField(":status", "418")));
        assertEquals(8, t.indexOfName(":status"));
        assertEquals(61, t.indexOfName("www-authenticate"));
        assertEquals("gzip, deflate", t.getEntry(16).getValue());
    }

    @Test
    void mimeHeadersParseFindAndSerialize() {
        // A line starting with a space continues the header before it, so the first content keeps
        // the CRLF and space; the colon inside quotes does not split the second header's name.
        MimeHeaders h = new MimeHeaders("Content-Type: text/plain;\r\n charset=utf-8\r\nX-A: \"b:c\"");
        assertEquals(2, h.size());
        assertEquals("text/plain;\r\n charset=utf-8", h.getContent(0));
        assertEquals("X-A", h.getName(1));
        Vector headers = new Vector();
        MimeHeaders.parseInto(headers, "A: 1\r\nB: 2");
        // Names match in any case; serialize writes "Name: content" and ends each header with
        // CRLF.
        assertTrue(MimeHeaders.hasHeader(headers, "b"));
        assertEquals("2", MimeHeaders.findHeader(headers, "B").getContent());
        assertNull(MimeHeaders.findHeader(headers, "C"));
        assertEquals("A: 1\r\nB: 2\r\n", MimeHeaders.serialize(headers));
        // unfoldText joins a folded line with the space that began it, keeps other line breaks and
        // drops the trailing CRLF.
        assertEquals("a b\r\nc", MimeHeaders.unfoldText("a\r\n b\r\nc\r\n"));
        assertEquals("Subject", MimeHeaders.nameOf("Subject: hi"));
        assertEquals("hi", MimeHeaders.contentOf("Subject: hi"));
        // A null header line gives empty content rather than an exception.
        assertEquals("", MimeHeaders.contentOf(null));
    }
}
