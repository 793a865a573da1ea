/*
 * Parses a JSON body with its own small reader into LinkedHashMap, ArrayList, String, Long,
 * Double, Boolean and null values, then navigates it with case-insensitive path steps. read first
 * copies single values named by the xpaths map into the context data. It then turns each element
 * at the repeat path, or each child below a sub-repeat path, into an EntityMetadata row. Each row
 * goes to the listener and, when emitRows is set, to the context. Rows are built by flattening
 * nested objects, and aggregate paths add the JSON text of their subtrees.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON response into rows of a request context. Paths are xpath-like with "/json" as the root. Every
 * element at the repeat path (arrays are walked into) becomes a row: its values flattened with "_"-joined names
 * (fields.assignee.name becomes fields_assignee_name), arrays kept as JSON text. With a sub-repeat path each element
 * below it becomes a row, its values named after the path's last step (transitions_id; unprefixed when the table's
 * XPath ends in that step, as /json/comments), that also carries the id and key of its parent as id and key (where
 * the child has none) and as issueid and issuekey; a child holding a list of objects gives a row per object
 * (history.items gives histories_items_field). Aggregate paths
 * (below the repeat path) give the JSON text of their subtree under their name. Values at the paths of the xpaths
 * map go to the context's data under their names.
 */
public class XmlReader {
  public boolean jsonMode = true;
  private final RequestContext context;
  private ResponseHandler listener;
  private boolean issueMode;
  private boolean validate;
  private String subRepeatXpath;
  private String format = "json";
  /**
   * Maps an aggregate path to the row column that receives its JSON text; it is empty by default,
   * so no aggregates are added.
   */
  private Hashtable<String, String> aggregates = new Hashtable<>();

  public XmlReader(RequestContext context) {
    this.context = context;
  }

  public void setListener(ResponseHandler listener) {
    this.listener = listener;
  }

  public void setIssueMode(boolean issueMode) {
    this.issueMode = issueMode;
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  public void setSubRepeatXpath(String subRepeatXpath) {
    this.subRepeatXpath = subRepeatXpath;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setAggregates(Hashtable<String, String> aggregates) {
    this.aggregates = aggregates;
  }

  /** Reads the rows at the repeat path. */
  public void read(String body, Hashtable<String, String> xpaths, String repeatXpath, boolean emitRows) throws QueryException {
    if (StringUtil.isEmpty(body)) {
      return; // a write answered 204 No Content
    }
    Object root = parse(body);
    readData(root, xpaths);
    List<String> repeat = segments(repeatXpath);
    // Example: repeat "/json/issues" and sub-repeat "/json/issues/transitions" give [issues] and
    // [issues, transitions]; the sub path is used only when it strictly extends the repeat path.
    List<String> sub = (this.subRepeatXpath == null) ? null : segments(this.subRepeatXpath);
    for (Object element : select(root, repeat)) {
      if (sub != null && sub.size() > repeat.size() && sub.subList(0, repeat.size()).equals(repeat)) {
        String step = sub.get(sub.size() - 1);
        // The XPath parameter is lower-cased to match the lower-cased step. If it ends in
        // "/transitions" the columns keep their plain names; otherwise they get the prefix
        // transitions_.
        String prefix = String.valueOf(this.context.getParameter("XPath")).toLowerCase().endsWith("/" + step) ? "" : step + "_";
        for (Object child : select(element, sub.subList(repeat.size(), sub.size()))) {
          // A selected child may split into several rows when it holds a list of objects.
          for (Object one : perItem(child)) {
            EntityMetadata row = toRow(one, sub, prefix);
            if (element instanceof Map) {
              Map<?, ?> parent = (Map<?, ?>)element;
              for (String name : new String[] { "id", "key" }) {
                // Order is id, issueid, key, issuekey, each filled only when the child row lacks
                // it; a parent element that is not an object adds nothing.
                putParent(row, name, parent.get(name));
                putParent(row, "issue" + name, parent.get(name));
              }
            }
            emit(row, emitRows);
          }
        }
      } else {
        // Without a sub path that extends the repeat path, the element itself becomes the row with
        // unprefixed names.
        emit(toRow(element, repeat, ""), emitRows);
      }
    }
  }

  /** Reads the whole response (e.g. an error body) into the context's data. */
  public void read(String body, Hashtable<String, String> xpaths, ArrayList<String> emptyElements, boolean emitRows) throws QueryException {
    // Unlike the other read, an empty body is not skipped here, so it reaches parse and fails with
    // a QueryException.
    Object root = parse(body);
    readData(root, xpaths);
    // The empty path selects the root, or each item when the root is an array. All items flatten
    // into the same data map, so later items overwrite equal names.
    for (Object element : select(root, new ArrayList<>())) {
      flatten(element, "", this.context.getData());
    }
  }

  private void emit(EntityMetadata row, boolean emitRows) throws QueryException {
    // The listener sees every row, even when emitRows is false.
    if (this.listener != null) {
      this.listener.setInput(row);
    }
    if (emitRows) {
      this.context.addRow(row);
    }
  }

  private static void putParent(EntityMetadata row, String name, Object value) {
    // Never overwrites a value the child row already has.
    if (value != null && row.get(name) == null) {
      row.put(name, text(value));
    }
  }

  /** The child once, or once per object of a list of objects it holds (a change history's items), in the list's place. */
  private static List<Object> perItem(Object child) {
    if (child instanceof Map) {
      // Only the first entry holding a non-empty list with an object or array in it is expanded;
      // an empty list counts as scalar. Each copy replaces that list with one of its items.
      for (Map.Entry<?, ?> e : ((Map<?, ?>)child).entrySet()) {
        if (e.getValue() instanceof List && !isScalarList((List<?>)e.getValue())) {
          List<Object> copies = new ArrayList<>();
          for (Object item : (List<?>)e.getValue()) {
            // The LinkedHashMap copy keeps the key order, so columns appear in source order.
            Map<Object, Object> copy = new LinkedHashMap<>((Map<?, ?>)child);
            copy.put(e.getKey(), item);
            copies.add(copy);
          }
          return copies;
        }
      }
    }
    return List.of(child);
  }

  private EntityMetadata toRow(Object element, List<String> path, String prefix) {
    EntityMetadata row = new EntityMetadata();
    if (element instanceof Map || element instanceof List) {
      // The prefix is passed straight to flatten, so when it is not empty it must already end in
      // "_".
      flatten(element, prefix, row);
    } else if (element != null) {
      // A scalar element is stored under the last path step, or under "value" for the root path.
      row.put(path.isEmpty() ? "value" : path.get(path.size() - 1), text(element));
    }
    for (Map.Entry<String, String> aggregate : this.aggregates.entrySet()) {
      List<String> a = segments(aggregate.getKey());
      // Only aggregate paths strictly below the row path apply, and their remaining steps are
      // followed from the element. Example: row path [issues] and aggregate
      // "/json/issues/fields/labels" reach fields, then labels.
      if (a.size() > path.size() && a.subList(0, path.size()).equals(path)) {
        List<Object> found = reach(element, a.subList(path.size(), a.size()));
        if (!found.isEmpty()) {
          // A single hit is written as its own JSON and several hits as a JSON array of them;
          // reach leaves arrays whole, so a labels array counts as one hit.
          row.put(aggregate.getValue(), toJson(found.size() == 1 ? found.get(0) : found));
        }
      }
    }
    return row;
  }

  private void readData(Object root, Hashtable<String, String> xpaths) {
    for (Map.Entry<String, String> xpath : xpaths.entrySet()) {
      List<Object> found = select(root, segments(xpath.getKey()));
      // Only the first hit counts; objects and nulls are skipped, which leaves the data entry
      // unchanged.
      if (!found.isEmpty() && found.get(0) != null && !(found.get(0) instanceof Map)) {
        this.context.getData().put(xpath.getValue(), text(found.get(0)));
      }
    }
  }

  /**
   * Keys keep their case, and nested objects extend the name with "_":
   * {fields:{assignee:{name:"x"}}} gives fields_assignee_name = x.
   */
  private static void flatten(Object node, String prefix, EntityMetadata row) {
    if (node instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>)node).entrySet()) {
        Object value = e.getValue();
        String name = prefix + e.getKey();
        if (value instanceof Map) {
          flatten(value, name + "_", row);
        } else if (value instanceof List) {
          // Empty lists add no column. A list of scalars is joined, so [1,2] gives "1, 2"; any
          // other list is kept as JSON text.
          if (!((List<?>)value).isEmpty()) {
            row.put(name, isScalarList((List<?>)value) ? joinScalars((List<?>)value) : toJson(value));
          }
        } else if (value != null) {
          row.put(name, text(value));
        }
      }
    } else if (node instanceof List) {
      // Items of a list are flattened into the same row with the same prefix, so a later item
      // overwrites an earlier item's values with equal names.
      for (Object item : (List<?>)node) {
        flatten(item, prefix, row);
      }
    }
  }

  private static boolean isScalarList(List<?> list) {
    // True for an empty list and for null items.
    for (Object item : list) {
      if (item instanceof Map || item instanceof List) {
        return false;
      }
    }
    return true;
  }

  private static String joinScalars(List<?> list) {
    StringBuilder sb = new StringBuilder();
    for (Object item : list) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(text(item));
    }
    return sb.toString();
  }

  private static String text(Object value) {
    // Whole-number doubles print without a fraction: 1e3 parses as the Double 1000.0 and prints as
    // 1000. Other doubles use Double.toString.
    if (value instanceof Double && ((Double)value) == Math.rint((Double)value) && !Double.isInfinite((Double)value)) {
      return Long.toString(((Double)value).longValue());
    }
    return String.valueOf(value);
  }

  /** The path's names below the root "json", lower-cased. */
  private static List<String> segments(String xpath) {
    List<String> names = new ArrayList<>();
    // Empty parts are dropped, so leading, trailing and doubled slashes don't matter;
    // "/JSON/Issues/" gives [issues]. "json" is removed only as the first step.
    for (String s : xpath.split("/")) {
      if (s.length() > 0) {
        names.add(s.toLowerCase());
      }
    }
    if (!names.isEmpty() && names.get(0).equals("json")) {
      names.remove(0);
    }
    return names;
  }

  /** The nodes at the path, walking into arrays at every step; names match ignoring case. */
  private static List<Object> select(Object node, List<String> path) {
    // reach leaves the final values whole; expanding them here walks into an array found at the
    // last step.
    return expand(reach(node, path));
  }

  /** The values at the path as they are (an array stays whole), walking into arrays before every step. */
  private static List<Object> reach(Object node, List<String> path) {
    List<Object> current = new ArrayList<>();
    current.add(node);
    for (String name : path) {
      List<Object> next = new ArrayList<>();
      for (Object n : expand(current)) {
        if (n instanceof Map) {
          for (Map.Entry<?, ?> e : ((Map<?, ?>)n).entrySet()) {
            // A "*" step matches every key, and null values are dropped so they never reach the
            // next step.
            if ((name.equals("*") || name.equalsIgnoreCase(e.getKey().toString())) && e.getValue() != null) {
              next.add(e.getValue());
            }
          }
        }
      }
      current = next;
    }
    return current;
  }

  private static List<Object> expand(List<Object> nodes) {
    List<Object> result = new ArrayList<>();
    for (Object n : nodes) {
      // Flattens one level only, so a list nested in a list stays one item; nulls are dropped.
      if (n instanceof List) {
        result.addAll((List<?>)n);
      } else if (n != null) {
        result.add(n);
      }
    }
    return result;
  }

  // --- a small JSON reader and writer: objects keep their key order ---

  static Object parse(String json) throws QueryException {
    // A one-slot array serves as a cursor shared by all the recursive parse calls.
    int[] pos = { 0 };
    try {
      Object value = parseValue(json, pos);
      skip(json, pos);
      // Only whitespace may follow the top-level value.
      if (pos[0] != json.length()) {
        throw new IllegalArgumentException("Unexpected text at " + pos[0]);
      }
      return value;
    } catch (RuntimeException e) {
      // Truncated input surfaces as an index exception and bad numbers as a NumberFormatException;
      // both are wrapped with their message.
      throw new QueryException("ParseException", "Invalid JSON response: {0}", e.getMessage());
    }
  }

  private static void skip(String s, int[] pos) {
    while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
      pos[0]++;
    }
  }

  private static Object parseValue(String s, int[] pos) {
    skip(s, pos);
    char c = s.charAt(pos[0]);
    if (c == '{') {
      Map<String, Object> map = new LinkedHashMap<>();
      pos[0]++;
      skip(s, pos);
      // Handles {} directly, since the member loop below requires a key string.
      if (s.charAt(pos[0]) == '}') {
        pos[0]++;
        return map;
      }
      while (true) {
        skip(s, pos);
        String key = parseString(s, pos);
        skip(s, pos);
        expect(s, pos, ':');
        // A repeated key keeps its first position but takes its last value.
        map.put(key, parseValue(s, pos));
        skip(s, pos);
        if (s.charAt(pos[0]) == ',') {
          pos[0]++;
          continue;
        }
        expect(s, pos, '}');
        return map;
      }
    }
    if (c == '[') {
      List<Object> list = new ArrayList<>();
      pos[0]++;
      skip(s, pos);
      if (s.charAt(pos[0]) == ']') {
        pos[0]++;
        return list;
      }
      while (true) {
        list.add(parseValue(s, pos));
        skip(s, pos);
        if (s.charAt(pos[0]) == ',') {
          pos[0]++;
          continue;
        }
        expect(s, pos, ']');
        return list;
      }
    }
    if (c == '"') {
      return parseString(s, pos);
    }
    // Literals are matched as prefixes, without checking what follows them.
    for (String word : new String[] { "true", "false", "null" }) {
      if (s.startsWith(word, pos[0])) {
        pos[0] += word.length();
        return word.equals("null") ? null : Boolean.valueOf(word);
      }
    }
    int start = pos[0];
    // Scans any run of number characters without checking the JSON number grammar; Long.valueOf
    // and Double.valueOf then reject malformed runs.
    while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
      pos[0]++;
    }
    String number = s.substring(start, pos[0]);
    if (number.isEmpty()) {
      throw new IllegalArgumentException("Unexpected character '" + c + "' at " + start);
    }
    // Integers become Long, so a digit run beyond the long range fails; anything with a fraction
    // or exponent becomes a Double.
    if (number.matches("-?\\d+")) {
      return Long.valueOf(number);
    }
    return Double.valueOf(number);
  }

  private static void expect(String s, int[] pos, char c) {
    if (s.charAt(pos[0]) != c) {
      throw new IllegalArgumentException("Expected '" + c + "' at " + pos[0]);
    }
    pos[0]++;
  }

  private static String parseString(String s, int[] pos) {
    expect(s, pos, '"');
    StringBuilder sb = new StringBuilder();
    while (true) {
      // Raw control characters inside a string are accepted as they are.
      char c = s.charAt(pos[0]++);
      if (c == '"') {
        return sb.toString();
      }
      if (c == '\\') {
        char e = s.charAt(pos[0]++);
        switch (e) {
          case 'n': sb.append('\n'); break;
          case 't': sb.append('\t'); break;
          case 'r': sb.append('\r'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          // Takes exactly four hex digits; a surrogate pair arrives as two such escapes and is
          // appended as two chars.
          case 'u': sb.append((char)Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
          // Any other escaped character, such as a quote, backslash or slash, is taken literally.
          default: sb.append(e);
        }
      } else {
        sb.append(c);
      }
    }
  }

  static String toJson(Object value) {
    StringBuilder sb = new StringBuilder();
    writeJson(value, sb);
    return sb.toString();
  }

  private static void writeJson(Object value, StringBuilder sb) {
    if (value instanceof Map) {
      sb.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
        if (!first) {
          sb.append(',');
        }
        first = false;
        // Keys go through the string branch via toString, so non-string keys are quoted too.
        writeJson(e.getKey().toString(), sb);
        sb.append(':');
        writeJson(e.getValue(), sb);
      }
      sb.append('}');
    } else if (value instanceof List) {
      sb.append('[');
      for (int i = 0; i < ((List<?>)value).size(); i++) {
        if (i > 0) {
          sb.append(',');
        }
        writeJson(((List<?>)value).get(i), sb);
      }
      sb.append(']');
    } else if (value instanceof String) {
      sb.append('"');
      for (char c : ((String)value).toCharArray()) {
        if (c == '"' || c == '\\') {
          sb.append('\\').append(c);
        } else if (c < 0x20) {
          sb.append(String.format("\\u%04x", (int)c));
        } else {
          sb.append(c);
        }
      }
      sb.append('"');
    } else {
      // Numbers and booleans go through text, so 2.0 is written as 2.
      sb.append(value == null ? "null" : text(value));
    }
  }
}
