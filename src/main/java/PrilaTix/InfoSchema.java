package PrilaTix;

import java.util.Hashtable;
import java.util.Map;

/** A metadata table read row by row under the names readRow/readString/readBoolean/parseMap/formatMap. */
abstract class InfoSchema extends MetadataTableBase {
  public abstract Object readRow(DataRecord source) throws Exception;

  @Override
  public Object readRecord(DataRecord record) throws Exception {
    return readRow(record);
  }

  protected static String readString(DataRecord source, String key, String defaultValue) throws Exception {
    return getString(source, key, defaultValue);
  }

  protected static boolean readBoolean(DataRecord source, String key, boolean defaultValue) throws Exception {
    return getBoolean(source, key, defaultValue);
  }

  protected static Hashtable<String, Object> parseMap(String text) {
    return parseExtraInfo(text);
  }

  protected static String formatMap(Map<String, ?> map) {
    return formatExtraInfo(map);
  }
}
