/*
 * Base for cache-database table definitions: subclasses list columns, flatten an object into a row
 * in that order, and rebuild it from a DataRecord with the helpers here.
 */
package PrilaTix;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/** A metadata table of the cache database: its columns, a metadata object as a row of values, and back. */
abstract class MetadataTableBase {
  public abstract MetadataColumn[] getColumns();

  public abstract Vector toRow(Object obj);

  public abstract Object readRecord(DataRecord record) throws Exception;

  protected static String getString(DataRecord record, String key, String defaultValue) throws Exception {
    String value = record.getString(key);
    // Only null falls back to the default; an empty string is returned as is.
    return (value == null) ? defaultValue : value;
  }

  protected static int getInt(DataRecord record, String key, int defaultValue) throws Exception {
    String value = record.getString(key);
    // Null or empty gives the default; other non-numeric text throws NumberFormatException.
    return StringUtil.isEmpty(value) ? defaultValue : Integer.parseInt(value);
  }

  protected static boolean getBoolean(DataRecord record, String key, boolean defaultValue) throws Exception {
    String value = record.getString(key);
    // "1" or "true" in any case give true; any other non-empty text gives false.
    return StringUtil.isEmpty(value) ? defaultValue : ("1".equals(value) || "true".equalsIgnoreCase(value));
  }

  /** The map as name=value pairs joined by '&amp;', both URL-encoded. */
  protected static String formatExtraInfo(Map<String, ?> map) {
    if (map == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, ?> e : map.entrySet()) {
      // URLEncoder turns a space into '+': {"a b": 1} gives "a+b=1"; an empty map gives an empty
      // string.
      sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  protected static Hashtable parseExtraInfo(String text) {
    Hashtable<String, String> map = new Hashtable<>();
    if (!StringUtil.isEmpty(text)) {
      for (String pair : text.split("&")) {
        int eq = pair.indexOf('=');
        // Splits at the first '=', so each pair must contain one; parsed values come back as
        // strings.
        map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return map;
  }
}
