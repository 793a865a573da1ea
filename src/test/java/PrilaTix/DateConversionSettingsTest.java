/*
 * Checks the static date parsers and logging that settings hold for the whole JVM, and how result
 * fields are grouped by table.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DateConversionSettingsTest {

  @Test
  void configuresTheDateParsersOncePerJvm() throws Exception {
    // The local and non-local parsers are distinct and neither is the default; only the non-local
    // one is checked for replacing invalid dates with null.
    DateConversionSettings.configure(new JiraConnection("ReplaceInvalidDatesWithNull=true"));
    DateParser local = DateConversionSettings.getDateParser(true);
    assertNotSame(local, DateConversionSettings.getDateParser(false));
    assertNotSame(DateParser.DEFAULT_PARSER, local);
    assertFalse(local.isLenient());
    assertTrue(DateConversionSettings.getDateParser(false).isReplaceInvalidDatesWithNull());
    // A second configure changes nothing: the same local parser comes back and GMT conversion
    // stays off.
    DateConversionSettings.configure(new JiraConnection("ConvertDateTimeToGMT=true"));
    assertSame(local, DateConversionSettings.getDateParser(true));
    assertFalse(local.isConvertDateTimeToGmt());
  }

  @Test
  void logsFromVerbosityFive(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("a.log");
    // Verbosity 4 leaves logging off; 5 turns it on, and each line ends with the level in brackets
    // and then the text.
    DateConversionSettings.configureLogging(new JiraConnection("Verbosity=4;Logfile=" + log));
    assertFalse(DateConversionSettings.isLogging());
    DateConversionSettings.configureLogging(new JiraConnection("Verbosity=5;Logfile=" + log));
    assertTrue(DateConversionSettings.isLogging());
    DateConversionSettings.log("x");
    assertTrue(Files.readString(log).endsWith("[5] x" + System.lineSeparator()));
  }

  @Test
  void fieldsByTable() throws Exception {
    DateConversionSettings s = new DateConversionSettings(List.of(), null);
    s.setFields(List.of(field("Issues", "id"), field("Issues", "ID"), field("Projects", "Id"),
        field("Issues", "x", "isServerEvaluated", "isOptional")));
    // Of the Issues fields id, ID and the flagged x, one entry is expected; the Projects field is
    // filed under its own table.
    assertEquals(1, s.getFieldsByName("Issues").size());
    s.setFields(List.of(field("Issues", "f", "isServerEvaluated", "isServerFunction")));
    // A field flagged both server-evaluated and server function makes the lookup fail, naming the
    // field by its display text.
    assertEquals("Query cannot be executed since there are no results for server function or pseudo-column value: "
        + "Issues.f", assertThrows(Exception.class, () -> s.getFieldsByName("Issues")).getMessage());
  }

  /**
   * Implements ResultColumn with a dynamic proxy: the three getters answer from the arguments, and
   * every other method returns whether its name is among the flags.
   */
  private static ResultColumn field(String table, String name, String... flags) {
    return (ResultColumn) Proxy.newProxyInstance(ResultColumn.class.getClassLoader(),
        new Class<?>[] {ResultColumn.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "getTable": return (ResultColumn.Table) () -> table;
            case "getColumnName": return name;
            case "getDisplayText": return table + "." + name;
            default: return Arrays.asList(flags).contains(m.getName());
          }
        });
  }
}
