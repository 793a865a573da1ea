/*
 * Implements the JSON_EXTRACT SQL function. evaluate translates the JSONPath into a
 * slash-separated path and caches it by the input string. It then runs a streaming parser whose
 * onStart, onValue and onEnd callbacks build a tree of JsonElement nodes under root. Finally it
 * walks that tree with extractValues and turns the match into text with valueToString. Parse state
 * lives in root, currentNode, currentValue and valueType, which evaluate resets before each parse.
 * An invalid index makes the walk throw, and evaluate turns that into a null result.
 */
package PrilaTix;

import java.util.Hashtable;

public class JsonExtractFunction2 extends FunctionInfoBase implements Formatter, ValueHandler {

  JsonStreamParser parser;
  String label;
  JsonElement root;
  String currentValue = null;
  int valueType = JsonElement.VALUE_PLAIN;
  /**
   * The node that parser callbacks add children to. It moves down on a named start event and back
   * up on that name's end event.
   */
  JsonElement currentNode = null;

  public JsonExtractFunction2() {
  }

  @Override
  public String getInfo() {
    return "<rsb:info title='JSON_EXTRACT(json, jsonpath)' desc='Selects a value in json according to the JSONPath expression. The JSONPath must be a string constant. Returns the value in JSON string format.'><ns prefix='SqlString'         name='http://www.formatters.example/formatters/string' /><input name='json' desc='The JSON document to extract.' required='true'/><input name='jsonpath' desc='The JSONPath used to select the nodes. The value of the nodes selected will be returned in a token-separated list.' required='true'/><output desc='Selects a value in JSON according to the JSONPath expression. The jsonpath parameter must be a string constant. Returns the value in JSON string format.' xsi:type='string'/></rsb:info>";
  }

  @SuppressWarnings("unused")
  @Override
  public String evaluate(String[] columnValues) throws QueryException {
    // Fewer than two arguments raises an error; a null json argument falls through to the null
    // return at the end.
    if (columnValues.length >= 2) {
      if (columnValues[0] != null) {
        String json = columnValues[0];
        String jsonPath = columnValues[1];

        if (json == null) {
          return json;
        }
        // Translated paths sit in a static cache shared by all instances. The check is repeated
        // under the lock so that a path another thread added meanwhile is not rebuilt.
        if (!pathCache.containsKey(jsonPath)) {
          synchronized (EMPTY_STRING) {
            if (!pathCache.containsKey(jsonPath)) {
              String jsonPath2 = jsonPath;

              // Strips a leading $, the x of x., or /json, so that each form starts at the
              // document root.
              if (jsonPath2.startsWith("$"))
                jsonPath2 = jsonPath.substring(1);
              else if (jsonPath2.startsWith("x."))
                jsonPath2 = jsonPath.substring(1);
              else if (jsonPath2.startsWith("/json"))
                jsonPath2 = jsonPath.substring(5);

              if (jsonPath2.startsWith("/"))
                jsonPath2 = jsonPath2.substring(1);

              // Walks the path one character at a time. Dots outside brackets become slashes. A
              // bracket holding a number, last(), @ or * stays as an index, and any other bracket
              // content becomes a plain segment. For example, $.store.book[0].title becomes
              // /store/book[0]/title and $['name'] becomes /name.
              StringBuilder sb = new StringBuilder("/");
              boolean inBracket = false;
              StringBuilder current = new StringBuilder();
              char last = '/';
              for (int i = 0; i < jsonPath2.length(); i++) {
                if (jsonPath2.charAt(i) == '.') {
                  if (inBracket) {
                    current.append(".");
                  } else if (sb.charAt(sb.length() - 1) != '/') {
                    sb.append("/");
                  }
                } else if (jsonPath2.charAt(i) == '[') {
                  inBracket = true;
                  current.setLength(0);
                } else if (!inBracket || jsonPath2.charAt(i) != '\'') {
                  if (jsonPath2.charAt(i) == ']') {
                    inBracket = false;
                    String currentStr = current.toString();
                    if (last == '\'') {
                      sb.append(currentStr);
                    } else if (StringUtil.isNumber(currentStr) || currentStr.startsWith("last()")
                        || currentStr.startsWith("@") || currentStr.equals("*")) {
                      sb.append("[").append(current).append("]");
                    } else {
                      sb.append(currentStr);
                    }
                  } else if (inBracket) {
                    current.append(jsonPath2.charAt(i));
                  } else {
                    sb.append(jsonPath2.charAt(i));
                  }
                }
                last = jsonPath2.charAt(i);
              }

              if (sb.toString().equals("/")) {
                sb.setLength(0);
                sb.append("/*");
              }
              pathCache.put(jsonPath, sb.toString());
            }
          }
        }

        // Reset on each call because the parser callbacks build the tree into these instance
        // fields.
        root = null;
        currentNode = null;

        parser = new JsonStreamParser(this);
        parser.setValidate(false);
        parser.setOption("CacheContent=False");
        // Bracket events are needed because onStart and onEnd use the [, { and } items to set node
        // types and to move between array elements.
        parser.setOption("FireEventsOnBrackets=True");

        parser.parse(json);

        // With no start event, nothing was built and there is nothing to select.
        if (root == null) {
          return null;
        }

        // Lowercased to match the names stored by onStart, which lowercases every key, so segment
        // matching ignores case.
        String[] parsedJsonPath = StringUtil.split(pathCache.get(jsonPath).toLowerCase(), true, "/");
        String retValue = null;

        try {
          retValue = extractValues(root, parsedJsonPath, 0);
        } catch (QueryException qex) {
          retValue = null;
        }

        return retValue;
      }
    } else {
      throw MessageFormatter.createError("JSON_EXTRACT", "You must set at least two parameters.", new Object[0]);
    }

    return null;
  }

  /**
   * Matches path[index] against the children of element and recurses for the later segments; the
   * last segment's text comes from valueToString.
   */
  private String extractValues(JsonElement element, String[] path, int index) throws QueryException {
    if (path == null || path.length == 0)
      return null;

    if (index > path.length) {
      return null;
    }

    String itemName = path[index];
    String ix = "";

    // A segment such as book[2] splits into the name book and the index 2. An index starting with
    // last() may only be followed by a minus offset.
    if (itemName.indexOf('[') >= 0) {
      try {
        ix = itemName.substring(itemName.indexOf('[') + 1, itemName.indexOf(']')).toLowerCase().trim();

        if (ix.startsWith("last()")) {
          ix = StringUtil.replace(ix, " ", "");
          if (ix.length() > 6 && ix.charAt(6) != '-')
            throw new QueryException("JSON_EXTRACT", "Invalid index value specified.");
        }

        itemName = itemName.substring(0, itemName.indexOf('['));
      } catch (Exception ex) {
        throw new QueryException("JSON_EXTRACT", "Invalid index value specified.");
      }
    }

    String retVal = null;
    boolean found = false;
    JsonElement element2 = null;

    // At the first segment, a * over an array, or a bare index like [0], applies the index to the
    // element itself instead of looking for a named child.
    if (index == 0 &&
        (itemName.equals("*") && element.getNodeType() == JsonElement.NODE_ARRAY
            || (itemName.length() == 0 && ix.length() > 0))) {

      element2 = selectIndex(element, ix);

      if (path.length == 1) {
        retVal = valueToString(element2);
      } else {
        String obj = extractValues(element2, path, index + 1);

        if (obj != null) {
          if (retVal != null) {
            retVal = retVal + obj;
          } else {
            retVal = obj;
          }
        }
      }

      return retVal;
    }

    // Each object inside an array is searched with the same segment, and the results are joined
    // with commas. Otherwise the loop stops at the first child whose name matches, or at the first
    // child for *.
    for (int i = 0; !found && i < element.getChildren().size(); i++) {

      if (element.getNodeType() == JsonElement.NODE_ARRAY
          && element.getChildren().get(i).getNodeType() == JsonElement.NODE_OBJECT) {
        if (retVal != null && retVal.length() > 0)
          retVal = retVal + ",";

        String obj = extractValues(element.getChildren().get(i), path, index);
        if (obj != null) {
          if (retVal != null) {
            retVal = retVal + obj;
          } else {
            retVal = obj;
          }
        }
      } else if (itemName.equals(element.getChildren().get(i).getName()) || itemName.equals("*")) {
        found = true;
        element = element.getChildren().get(i);

        element2 = selectIndex(element, ix);

        if (index == path.length - 1) {
          return valueToString(element2);
        }

        String obj = extractValues(element2, path, index + 1);
        if (obj != null) {
          if (retVal != null) {
            retVal = retVal + obj;
          } else {
            retVal = obj;
          }
        }
      }
    }

    return retVal;
  }

  /**
   * Turns an index string into a child. A number is used as it is, last() is the final child, and
   * last()-n counts back from it: with five children, last()-1 gives 4 - 1 = 3. An empty index or
   * * returns the element unchanged, and anything outside 0 to size - 1 throws.
   */
  private JsonElement selectIndex(JsonElement element, String ix) throws QueryException {
    if (!StringUtil.isEmpty(ix) && !ix.equals("*")) {
      int i = -1;
      if (ix.startsWith("last()")) {
        i = element.getChildren().size() - 1;
        if (ix.length() > 6) {
          try {
            i = i - StringUtil.toInt(ix.substring(7));
          } catch (Exception e) {
            throw new QueryException("JSON_EXTRACT", "Invalid index value specified.");
          }
        }
      } else {
        try {
          i = StringUtil.toInt(ix);
        } catch (Exception e) {
          throw new QueryException("JSON_EXTRACT", "Invalid index value specified.");
        }
      }
      if (i < 0 || i >= element.getChildren().size())
        throw new QueryException("JSON_EXTRACT", "Invalid index value specified.");
      element = element.getChild(i);
      return element;
    }
    return element;
  }

  /**
   * Lock object guarding the building of pathCache entries.
   */
  private static final String EMPTY_STRING = "";
  /**
   * Maps each JSONPath exactly as given to its translated form for the life of the class; nothing
   * here removes entries.
   */
  private static Hashtable<String, String> pathCache = new Hashtable();

  /**
   * A value node gives its text and an object gives its JSON text. An array of plain values gives
   * a comma list such as 1,2,3, any other array gives its JSON text, and an empty array gives the
   * empty string. Any other node type yields null.
   */
  private String valueToString(JsonElement element) throws QueryException {
    String retVal = null;

    if (element.getNodeType() == JsonElement.NODE_VALUE) {
      if (retVal == null)
        retVal = "";
      retVal = retVal + element.getValue();
    } else if (element.getNodeType() == JsonElement.NODE_OBJECT) {
      if (retVal == null)
        retVal = "";
      StringBuilder sb = new StringBuilder();
      element.appendJson("", sb, false);
      retVal = retVal + sb.toString();
    } else if (element.getNodeType() == JsonElement.NODE_ARRAY) {
      if (retVal == null)
        retVal = "";

      if (element.getChildren().size() > 0) {
        if (element.getChild(0).getNodeType() == JsonElement.NODE_VALUE) {
          for (JsonElement ce : element.getChildren()) {
            if (retVal.length() > 0)
              retVal = retVal + ",";
            retVal = retVal + ce.getValue();
          }
        } else {
          StringBuilder sb = new StringBuilder();
          element.appendJson("", sb, false);
          retVal = retVal + sb.toString();
        }
      }
    } else {
      return null;
    }

    return retVal;
  }

  /**
   * Passes raw bytes through onValue as though the parser had reported them as a value.
   */
  public void feed(byte[] bytes) {
    onValue(StringUtil.fromBytes(bytes));
  }

  @Override
  public void onError(int code, String description) {
  }

  @Override
  public void onWarning(String description) {
  }

  public void onTagIndex(int index, String tagName) {
  }

  public void onAttributeIndex(String tagName, int index, String attributeName) {
  }

  public void onChildIndex(int index, String item) {
  }

  public void onNamedPair(String name, String value) {
  }

  public void onFlagList(String tagName, boolean[] flags) {
  }

  @Override
  public void onValue(String value) {
    // A value wrapped in double quotes is stored without them and marked as quoted, so "abc" is
    // stored as abc; escapes are then undone.
    if (value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
      valueType = JsonElement.VALUE_QUOTED;
      value = value.substring(1, value.length() - 1);
    } else {
      valueType = JsonElement.VALUE_PLAIN;
    }
    currentValue = StringUtil.unescape(value);
  }

  public void onFullEntry(String sections, String sectionType, String text, String value, String qualName, boolean definition) {
  }

  @Override
  public void onEnd(String item) {
    try {

      if (StringUtil.isEmpty(item)) {

        // an empty item adds an unnamed value to the current node
        currentNode.addChild(new JsonElement(JsonElement.NODE_VALUE, "", currentValue, valueType));
      } else if (item.equals("}")) {

        // closing an object inside an array returns to the array
        if (currentNode.getParent() == null) {

        } else {
          if (currentNode.getParent().getNodeType() == JsonElement.NODE_ARRAY) {
            currentNode = currentNode.getParent();
          }
        }
      } else if (item.equals("}") || item.equals("]")) {

        // closing brackets need no further handling
      } else {
        // The end of a named key stores the last value on that key's node and moves back up to its
        // parent.
        currentNode.setValueType(valueType);
        currentNode.setValue(currentValue);

        currentNode = currentNode.getParent();
      }
    } catch (QueryException ex) {
    }

  }

  @Override
  public void onStart(String item) {
    try {
      // The first start event creates the root, named json, whatever its item.
      if (currentNode == null) {
        root = new JsonElement(JsonElement.NODE_OBJECT, "json", "");
        currentNode = root;
        return;
      }
      // An opening bracket only changes the type of the current node; elements are added by later
      // events.
      if (item.equals("[")) {
        currentNode.setNodeType(JsonElement.NODE_ARRAY);
      } else if (item.equals("{")) {

        if (currentNode.getNodeType() == JsonElement.NODE_ARRAY) {
          // array of objects
          JsonElement obj = new JsonElement(JsonElement.NODE_OBJECT);
          obj.setParent(currentNode);
          currentNode.addChild(obj);
          currentNode = obj;

        } else {
          currentNode.setNodeType(JsonElement.NODE_OBJECT);
        }
      } else {
        // Keys are stored in lower case and become the current node until their end event.
        JsonElement obj = new JsonElement(JsonElement.NODE_VALUE, item.toLowerCase());

        obj.setParent(currentNode);
        currentNode.addChild(obj);
        currentNode = obj;
      }
    } catch (QueryException ex) {
    }
  }

  @Override
  public void onNotice(String description) {
  }

  public void onBlock(byte[] value, String qualifierType, String position, String blockName, boolean[] ranges) {
  }

  public void onTriple(String subjectPrefix, int subjectIndex, String predicateValue) {
  }

  public void onTail(String tail) {
  }
}
