/*
 * Turns path/value pairs into a nested tree of insertion-ordered maps and lists under root, then
 * serialises it. Each add() walks the path from root, creating a map for a plain segment and a
 * list for an indexed one, and stores the typed value at the last segment.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a JSON document from values at xpath-like paths under the root "json": "/json/fields/summary",
 * "/json/fields/labels[0]", "/json/fields/customfield_1[2]/name". The type (number, boolean, string) decides how the
 * value is written.
 */
public class JsonBuilder {
  private final Map<String, Object> root = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  public void add(String xpath, String value, String type) {
    List<String> parts = new ArrayList<>();
    for (String p : xpath.split("/")) {
      if (!p.isEmpty()) {
        parts.add(p);
      }
    }
    if (!parts.isEmpty() && parts.get(0).equals("json")) {
      parts.remove(0);
    }
    Object node = this.root;
    for (int i = 0; i < parts.size(); i++) {
      String part = parts.get(i);
      boolean last = i == parts.size() - 1;
      int bracket = part.indexOf('[');
      String name = (bracket < 0) ? part : part.substring(0, bracket);
      Map<String, Object> map = (Map<String, Object>)node;
      if (bracket < 0) {
        // At the last segment put() stores the value, replacing any earlier one.
        node = last ? map.put(name, typed(value, type)) : map.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
        continue;
      }
      int index = Integer.parseInt(part.substring(bracket + 1, part.indexOf(']')));
      List<Object> list = (List<Object>)map.computeIfAbsent(name, k -> new ArrayList<Object>());
      // Pads up to index with nulls at the last segment, else with empty maps:
      // "/json/fields/labels[1]" = "a" gives labels [null, "a"].
      while (list.size() <= index) {
        list.add(last ? null : new LinkedHashMap<String, Object>());
      }
      if (last) {
        list.set(index, typed(value, type));
      } else {
        node = list.get(index);
      }
    }
  }

  private static Object typed(String value, String type) {
    if (value == null) {
      return null;
    }
    if ("number".equals(type)) {
      // Whole numbers become Long, others Double: "42" gives 42L, "4.5" gives 4.5.
      return value.matches("-?\\d+") ? (Object)Long.valueOf(value) : (Object)Double.valueOf(value);
    }
    // Boolean.valueOf gives true only for "true" in any case.
    return "boolean".equals(type) ? (Object)Boolean.valueOf(value) : value;
  }

  @Override
  public String toString() {
    return XmlReader.toJson(this.root);
  }
}
