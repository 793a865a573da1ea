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
}
