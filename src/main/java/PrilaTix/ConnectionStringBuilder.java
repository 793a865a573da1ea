package PrilaTix;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads connection strings ("Name=value;Other=\"a;b\""): values may be quoted with " or ', a doubled quote stands for
 * itself. Also keeps the locales the connection formats with.
 */
public class ConnectionStringBuilder {
  private Locale currentLocale = Locale.getDefault();
  private Locale cultureLocale = Locale.getDefault();
  private String edition;

  /** Sets each pair of the string as a property of the connection. */
  public void parse(String connectionString, ConnectionInfo connection) {
    for (Map.Entry<String, String> pair : parsePairs(connectionString).entrySet()) {
      connection.setProperty(pair.getKey(), pair.getValue());
    }
  }

  /** The name=value pairs of a connection string, in order; names are trimmed. */
  public static Map<String, String> parsePairs(String s) {
    Map<String, String> pairs = new LinkedHashMap<>();
    if (s == null) {
      return pairs;
    }
    int i = 0;
    int n = s.length();
    while (i < n) {
      int eq = s.indexOf('=', i);
      int semi = s.indexOf(';', i);
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        String flag = s.substring(i, (semi < 0) ? n : semi).trim();
        if (flag.length() > 0) {
          pairs.put(flag, "");
        }
        i = (semi < 0) ? n : semi + 1;
        continue;
      }
      String name = s.substring(i, eq).trim();
      i = eq + 1;
      while (i < n && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      StringBuilder value = new StringBuilder();
      if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
        char quote = s.charAt(i++);
        while (i < n) {
          char c = s.charAt(i++);
          if (c == quote) {
            if (i < n && s.charAt(i) == quote) {
              value.append(quote);
              i++;
            } else {
              break;
            }
          } else {
            value.append(c);
          }
        }
        int next = s.indexOf(';', i);
        i = (next < 0) ? n : next + 1;
      } else {
        int end = s.indexOf(';', i);
        value.append(s, i, (end < 0) ? n : end);
        i = (end < 0) ? n : end + 1;
      }
      if (name.length() > 0) {
        pairs.put(name, value.toString().trim());
      }
    }
    return pairs;
  }

  /** The connection string with the property set (replaced when present, else appended), its value quoted. */
  public static String setProperty(String connectionString, String name, String value) {
    StringBuilder sb = new StringBuilder();
    boolean found = false;
    for (Map.Entry<String, String> pair : parsePairs(connectionString).entrySet()) {
      String v = pair.getValue();
      if (pair.getKey().equalsIgnoreCase(name)) {
        v = value;
        found = true;
      }
      sb.append(pair.getKey()).append("=\"").append(v.replace("\"", "\"\"")).append("\";");
    }
    if (!found) {
      sb.append(name).append("=\"").append(value.replace("\"", "\"\"")).append("\";");
    }
    return sb.toString();
  }

  public String getEdition() {
    return this.edition;
  }

  public Locale getCurrentLocale() {
    return this.currentLocale;
  }

  public void setCurrentLocale(Locale locale) {
    this.currentLocale = locale;
  }

  public Locale getCultureLocale() {
    return this.cultureLocale;
  }

  public void setCultureLocale(Locale locale) {
    this.cultureLocale = locale;
  }
}
