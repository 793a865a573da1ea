package PrilaTix;

import java.util.Hashtable;
import java.util.Map;

/** Reads property strings with lower-cased names. */
public class Tracer {
  public static Hashtable<String, String> parseProperties(String s) {
    Hashtable<String, String> ht = new Hashtable<>();
    for (Map.Entry<String, String> pair : ConnectionStringBuilder.parsePairs(s).entrySet()) {
      ht.put(pair.getKey().toLowerCase(), pair.getValue());
    }
    return ht;
  }

  /** Logs a page read: its rows@next key, its row count and the time it took (verbosity 3). */
  public static void logFetch(AbstractJiraConnection session, String key, int rows, long start) {
    if (session != null) {
      session.logMessage("Fetched " + rows + " rows" + (key == null ? "" : " of page [" + key + "]") + " in "
          + (System.currentTimeMillis() - start) + " ms.", 3);
    }
  }

  /** Logs the end of a result: its total row count and the time since its last response (verbosity 2). */
  public static void logTotal(AbstractJiraConnection session, Connection2 connection, int updated, int rows, long start) {
    if (session != null) {
      session.logMessage("Read " + rows + " rows in " + (System.currentTimeMillis() - start) + " ms.", 2);
    }
  }
}
