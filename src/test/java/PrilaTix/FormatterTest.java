/*
 * Checks the formatters guid, lettersonly, rfind and pathcombine and the SQL functions MONTH,
 * TOSTRING, SYSDATETIME and JSON_EXTRACT on sample input and on wrong argument counts. The last
 * test parses each object's getInfo text as XML and checks its root tag, title, input names in
 * order and single output element.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FormatterTest {

  private static final String[] NONE = new String[0];

  @Test
  void guidIsHexOrDashed() throws Exception {
    // Without arguments the GUID is 32 lowercase hex digits; with "true" it takes the dashed
    // 8-4-4-4-12 form, and two calls must differ.
    Formatter guid = new GuidFormatter();
    assertTrue(guid.format("x", NONE).matches("[0-9a-f]{32}"));
    assertTrue(guid.format("x", new String[] {"true"})
        .matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
    assertNotEquals(guid.format("x", NONE), guid.format("x", NONE));
  }

  @Test
  void stringFormatters() throws Exception {
    // Only ASCII letters survive: digits, '-', the space and the accented letter are all dropped.
    assertEquals("abC", new LettersOnlyFormatter().format("a1b2-C é", NONE));
    Formatter rfind = new RfindFunction();
    // rfind gives the index of the last match, 12 for the second "hello"; with a start index of 5
    // the match at 12 is passed over and 0 is returned.
    assertEquals("12", rfind.format("hello world hello", new String[] {"hello"}));
    assertEquals("0", rfind.format("hello world hello", new String[] {"hello", "5"}));
    // No match gives -1.
    assertEquals("-1", rfind.format("hello world hello", new String[] {"xyz"}));
    // With no arguments rfind fails, and the exception code carries the function name.
    QueryException e = assertThrows(QueryException.class, () -> rfind.format("abc", NONE));
    assertEquals("You must set at least one parameter.", e.getMessage());
    assertEquals("rfind", e.getCode());
    Formatter path = new PathCombineFunction();
    // An absolute argument replaces the base; ".." drops the last segment, a trailing slash on the
    // base is ignored, and a trailing slash on the argument is kept.
    assertEquals("/x", path.format("/a/b", new String[] {"/x"}));
    assertEquals("~/a/c", path.format("~/a/b/", new String[] {"../c"}));
    assertEquals("~/a/c/", path.format("~/a", new String[] {"c/"}));
    assertEquals("/a/b/c", path.format("/a/b", new String[] {"c"}));
  }

  @Test
  void sqlStringFunctions() throws Exception {
    // TOSTRING with no argument gives an empty string rather than an error.
    assertEquals("abc", new ToStringFunction().evaluate(new String[] {"abc"}));
    assertEquals("", new ToStringFunction().evaluate(NONE));
    MonthFormatter month = new MonthFormatter();
    // MONTH returns the month number without a leading zero, from a date alone or a date with a
    // time.
    assertEquals("3", month.evaluate(new String[] {"2024-03-15"}));
    assertEquals("12", month.format("2023-12-01 10:00:00", NONE));
    assertEquals("You must set one parameter.",
        assertThrows(QueryException.class, () -> month.evaluate(new String[] {"a", "b"})).getMessage());
    // SYSDATETIME must parse as an ISO local date-time within one second of the test's own clock.
    LocalDateTime now = LocalDateTime.parse(new SysDateTimeFunction().evaluate(NONE));
    assertTrue(Duration.between(now, LocalDateTime.now()).abs().getSeconds() <= 1);
    // JSON_EXTRACT given only the JSON argument fails on the count with this message.
    assertEquals("You must set at least two parameters.",
        assertThrows(QueryException.class, () -> new JsonExtractFunction2().evaluate(new String[] {"{}"}))
            .getMessage());
  }

  @Test
  void selfDescriptionsAreXml() throws Exception {
    Object[] all = {new GuidFormatter(), new LettersOnlyFormatter(), new RfindFunction(), new PathCombineFunction(),
        new MonthFormatter(), new ToStringFunction(), new SysDateTimeFunction(), new JsonExtractFunction2()};
    // Each row gives the expected title first, then the expected input names in order; a
    // single-entry row means no inputs.
    String[][] expected = {{"[rss:attr | guid([printslashes])]", "printslashes"}, {"[rss:attr | lettersonly()]"},
        {"[rss:attr | rfind(substring[, integer_startindex]) ]", "substring", "startindex"},
        {"[rss:attr | pathcombine(path)]", "path"}, {"MONTH(date)", "date"}, {"TOSTRING(string_value1)", "string_value1"},
        {"SYSDATETIME()"}, {"JSON_EXTRACT(json, jsonpath)", "json", "jsonpath"}};
    for (int i = 0; i < all.length; i++) {
      // Each object is cast to Formatter or StringFunction, whichever it is, to reach getInfo.
      String info = all[i] instanceof Formatter ? ((Formatter) all[i]).getInfo() : ((StringFunction) all[i]).getInfo();
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(info.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
      assertEquals("rsb:info", root.getTagName());
      assertEquals(expected[i][0], root.getAttribute("title"));
      NodeList inputs = root.getElementsByTagName("input");
      // Checking the count first makes a missing or extra input fail here, rather than as a null
      // item in the loop below.
      assertEquals(expected[i].length - 1, inputs.getLength());
      for (int j = 1; j < expected[i].length; j++) {
        assertEquals(expected[i][j], ((Element) inputs.item(j - 1)).getAttribute("name"));
      }
      assertEquals(1, root.getElementsByTagName("output").getLength());
    }
  }
}
