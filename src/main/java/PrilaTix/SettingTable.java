package PrilaTix;

import java.util.HashMap;
import java.util.Map;

/** Settings of a component by name (case ignored): "name=value" stores one, "name" returns it or "". */
class SettingTable {
  private final Map<String, String> values = new HashMap<String, String>();

  String exchange(String setting) {
    int eq = setting.indexOf('=');
    if (eq < 0) {
      String value = values.get(setting.toLowerCase());
      return value == null ? "" : value;
    }
    values.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
    return "";
  }
}
