/*
 * Implements a two-argument SQL function that takes a JSON text and a path and returns the
 * matching value as a string. evaluate rewrites the path into a slash-separated form and caches
 * the result per raw path in a static table shared by all instances. It then parses the document
 * with JsonStreamParser, whose onStart, onValue and onEnd callbacks build a lower-cased
 * JsonElement tree. findValues walks that tree one segment at a time, using selectNode for bracket
 * indexes and valueToString for the result. Invalid indexes raise SqlException, which evaluate
 * turns into a null result.
 */
package PrilaTix;

import java.util.Hashtable;

public class JsonExtractFunction extends FunctionBase implements ValueHandler {

  /**
   * Last scalar reported by onValue and whether it was quoted. onEnd consumes them, so each value
   * must arrive before the end event that stores it.
   */
  String value = null;
  int valueType = JsonElement.VALUE_PLAIN;
  /**
   * Tree root and build cursor, rebuilt by every evaluate call; root stays null if the parser
   * reports no start event.
   */
  JsonElement root;
  JsonElement current = null;
  JsonStreamParser parser;
  String path;
  /**
   * Maps raw path text to its rewritten form; the table is shared across instances and entries are
   * never removed.
   */
  private static Hashtable<String, String> pathCache = new Hashtable<String, String>();
  private static final String EMPTY_LOCK = "";
 

  public JsonExtractFunction() {
    // JSON_EXTRACT (jsonDoc, path)
    super("JSON_EXTRACT", java.sql.Types.VARCHAR, 2, 2);
  }

  
  @Override
  public Object evaluate(Object[] parameterValues) throws Exception {
    checkArguments(parameterValues);
    String[] params = new String[parameterValues.length];
    for (int i = 0; i < parameterValues.length; i++) {
      params[i] = ArgumentConverter.asString(parameterValues[i], null);
    }

    if (params.length < 2) {
      throw MessageFormatter.createError("Function", MessageFormatter.localize("You must set at least two parameters."),
          new Object[] {});
    }

    String value = params[0];
    path = params[1];

    // A null document gives a null result without parsing.
    if (value == null) {
      return value;
    }

    if (!pathCache.containsKey(path)) {
      // transform Path
      synchronized (EMPTY_LOCK) {
        if (!pathCache.containsKey(path)) {

          String partsToProcess = path;
          // Prefix handling: "$" and "x" lose one character, "/json" loses five, and then one
          // leading slash is removed. So "$.a", "x.a", "/json/a" and "a" reach the loop as ".a",
          // ".a", "a" and "a".
          if (partsToProcess.startsWith("$")) {
            partsToProcess = path.substring(1);
          } else if (partsToProcess.startsWith("x.")) {
            partsToProcess = path.substring(1);
          } else if (partsToProcess.startsWith("/json")) {
            partsToProcess = path.substring(5);
          }

          if (partsToProcess.startsWith("/")) {
            partsToProcess = partsToProcess.substring(1);
          }

          // Rewrite loop: outside brackets a dot becomes one slash, never doubled; bracket text is
          // gathered in builder, and quotes inside brackets are dropped. For example,
          // "$.store.book[0].title" becomes "/store/book[0]/title", and "$['a.b']" becomes "/a.b".
          StringBuilder sb = new StringBuilder("/");
          boolean inBracket = false;
          StringBuilder builder = new StringBuilder();
          char lastChar = '/';
          // lastChar is updated after every character, also when the body continues early
          for (int i = 0; i < partsToProcess.length(); lastChar = partsToProcess.charAt(i), i++) {
            if (partsToProcess.charAt(i) == '.') {
              if (inBracket) {
                builder.append(".");
                continue;
              } else if (sb.charAt(sb.length() - 1) != '/') {
                sb.append("/");                
              } 
              continue;
            }
            if (partsToProcess.charAt(i) == '[') {
              inBracket = true;
              continue;
            }
            if (inBracket && partsToProcess.charAt(i) == '\'') {
              continue;
            }
            if (partsToProcess.charAt(i) == ']') {
              inBracket = false;
              String bracketContent = builder.toString();
              // A quote just before the closing bracket marks a quoted key, kept as plain text
              // even if it is numeric. Unquoted integers, last() forms, @ forms and * keep their
              // brackets as an index for findValues; any other text is appended bare.
              if (lastChar == '\'') {
                sb.append(bracketContent);
              } else {
                if (StringUtil.isInteger(bracketContent) 
                    || bracketContent.startsWith("last()") 
                    || bracketContent.startsWith("@")
                    || bracketContent.equals("*")) {
                  sb.append("[").append(builder).append("]");
                } else {
                  sb.append(bracketContent);
                }
              }
              builder.setLength(0);
              continue;
            }

            if (inBracket) {
              builder.append(partsToProcess.charAt(i));
              continue;
            }
            sb.append(partsToProcess.charAt(i));
          }

          if (sb.toString().equals("/")) {
            sb.setLength(0);
            sb.append("/*");
          }

          pathCache.put(path, sb.toString());

        }
      }
    }

    // Per-call state is reset before parsing, and the callbacks then fill root and current.
    root = null;
    current = null;
    parser = new JsonStreamParser(this);
    parser.setValidate(false);
    parser.setOption("CacheContent=False");
    parser.setOption("FireEventsOnBrackets=True");
    parser.parse(value);

    // If no structure was reported there is no tree, so the result is null.
    if (root == null) {
      return null;
    }

    // Lower-casing the path matches onStart, which lower-cases every key, so lookups ignore letter
    // case; "$.Name" finds the key "NAME".
    String finalPaths[] = StringUtil.split(pathCache.get(path).toLowerCase(),
        true, "/");

    Object findResult = null;
    try {
      findResult = findValues(root, finalPaths, 0);
    } catch (SqlException ex) {
      return null;
    }

    if (findResult == null) {
      return null;
    }

    return findResult;
  }

  private String findValues(JsonElement parentNode, String[] finalPaths,
      int pathNumber) throws SqlException {

    if (finalPaths == null || finalPaths.length == 0
        || pathNumber > finalPaths.length) {
      return null;
    }

    String resultValue = null;
    String currentPart = finalPaths[pathNumber];

    // A segment such as "book[2]" is split into the name "book" and the index "2". After spaces
    // are removed, "last()" may only be followed by "-", so "last() - 1" is accepted as "last()-1"
    // but "last()+1" fails.
    int indexPoint1=currentPart.indexOf('[');
    String indexPart="";
    
    if (indexPoint1>=0){
      try{
        indexPart=currentPart.substring(currentPart.indexOf('[')+1, currentPart.indexOf(']')).toLowerCase().trim();        
        if (indexPart.startsWith("last()")){
          indexPart=StringUtil.replace(indexPart, " ", "");
          if (indexPart.length()>6  && indexPart.charAt(6)!='-'){
            throw new SqlException("JSON_EXTRACT","Invalid index value specified.");
          }
        }        
        currentPart=currentPart.substring(0,currentPart.indexOf('['));
      }catch (Exception e){
        throw new SqlException("JSON_EXTRACT","Invalid index value specified.");
      }
      
    }
   
    
    // At the first segment, "*" on an array root, or a bare index such as "[0]", selects from the
    // root itself instead of searching its children.
    if (pathNumber == 0 && ((currentPart.equals("*") && (parentNode.getNodeType() == JsonElement.NODE_ARRAY)) || (currentPart.length() == 0 && indexPart.length()>0 ))) {
      JsonElement nodeToAdd=selectNode(parentNode, indexPart);
      
      if (finalPaths.length == 1) {
        return valueToString(nodeToAdd);
      } else {
        String foundResult = findValues(nodeToAdd, finalPaths,
            pathNumber + 1);
        if (foundResult != null) {
          if (resultValue != null) {
            resultValue += foundResult;
          } else {
            resultValue = foundResult;
          }
        }
      }
    } else {

      // Searches children until the first name match. An array of objects is instead searched item
      // by item at the same segment, with results joined by commas; two objects whose "a" values
      // are 1 and 2 give "1,2" for segment "a".
      boolean found = false;
      for (int i = 0; !found && i < parentNode.getChildren().size(); i++) {

        if (parentNode.getNodeType() == JsonElement.NODE_ARRAY
            && (parentNode.getChildren().get(i)
                .getNodeType() == JsonElement.NODE_OBJECT)) {
          if (resultValue != null && resultValue.length() > 0) {
            resultValue += ",";
          }
          String foundResult = findValues(parentNode.getChildren()
              .get(i), finalPaths, pathNumber);
          if (foundResult != null) {
            if (resultValue != null) {
              resultValue += foundResult;
            } else {
              resultValue = foundResult;
            }
          }

        } else {
          if (currentPart.equals(parentNode.getChildren().get(i).getName())
              || currentPart.equals("*")) {
            // Setting found ends the loop, so only the first child with the name, or the first
            // child of any name for "*", is followed.
            found = true;
            
            JsonElement nodeToAdd=selectNode(parentNode.getChildren()
                .get(i), indexPart);            

            // The last segment returns the selected node's text directly; earlier segments recurse
            // one level deeper.
            if (pathNumber == finalPaths.length - 1) {
              return valueToString(nodeToAdd);
            } else {
              String foundResult = findValues(nodeToAdd, finalPaths,
                  pathNumber + 1);
              if (foundResult != null) {
                if (resultValue != null) {
                  resultValue += foundResult;
                } else {
                  resultValue = foundResult;
                }
              }
            }
          }
        }
      }
    }

    return resultValue;
  }

  /**
   * An empty or "*" index keeps the node itself. Indexes are zero-based over children: with 5
   * children, "0" picks the first, "last()" index 4 and "last()-1" index 3. Anything outside 0..4
   * or non-numeric throws SqlException.
   */
  private JsonElement selectNode(JsonElement parentNode, String indexPart) throws SqlException{
    
    JsonElement nodeToAdd=null;
    
    if (StringUtil.isEmpty(indexPart) || indexPart.equals("*")){
      return parentNode;
    }
    
    int index_offset=-1;
    
    if (indexPart.startsWith("last()")){
      index_offset=parentNode.getChildren().size()-1;
      if (indexPart.length()>6){
        try{
          // substring(7) skips "last()-".
          index_offset-=StringUtil.toInt(indexPart.substring(7));
        }catch (Exception e){
          throw new SqlException("JSON_EXTRACT","Invalid index value specified.");          
        }

      }          
    }else{
      try{
        index_offset=StringUtil.toInt(indexPart);        
      }catch (Exception e){
        throw new SqlException("JSON_EXTRACT","Invalid index value specified.");
      }
    }
    if (index_offset<0 || index_offset>=parentNode.getChildren().size()){
      throw new SqlException("JSON_EXTRACT","Invalid index value specified.");
    }
    
    nodeToAdd=parentNode.getChild(index_offset);
    
    return nodeToAdd;
  }
  
  /**
   * Value nodes give their text and objects give their JSON. Arrays whose first child is a value
   * give the children's values joined by commas, so ["a","b"] gives a,b; other arrays give JSON.
   * An empty array gives an empty string, and any other node type gives null.
   */
  private String valueToString(JsonElement node) throws SqlException {
    String m_returnValue = null;
    if (node.getNodeType() == JsonElement.NODE_VALUE) {
      if (m_returnValue == null) {
        m_returnValue = "";
      }
      m_returnValue += node.getValue();
    } else if (node.getNodeType() == JsonElement.NODE_OBJECT) {
      if (m_returnValue == null) {
        m_returnValue = "";
      }
      StringBuilder sb = new StringBuilder();
      node.appendJson("", sb, false);
      m_returnValue += sb.toString();
    } else if (node.getNodeType() == JsonElement.NODE_ARRAY) {

      if (m_returnValue == null) {
        m_returnValue = "";
      }
      if (node.getChildren().size() > 0) {
        if (node.getChild(0)
            .getNodeType() == JsonElement.NODE_VALUE) {
          for (JsonElement cNode : node.getChildren()) {
            if (m_returnValue.length() > 0) {
              m_returnValue += ",";
            }
            m_returnValue += cNode.getValue();
          }
        } else {
          StringBuilder sb = new StringBuilder();
          node.appendJson("", sb, false);
          m_returnValue += sb.toString();
        }
      }
    } else {
      return null;
    }
    return m_returnValue;
  }

  /**
   * Converts raw bytes to text and treats the text as one reported value.
   */
  public void parseBytes(byte[] content) {
    String sValue = StringUtil.fromBytes(content);
    onValue(sValue);
  }

  @Override
  public void onValue(String value) {
    // A value wrapped in double quotes is stored without them and marked quoted; the text is then
    // unescaped in both cases.
    if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '\"') {
      valueType = JsonElement.VALUE_QUOTED;
      value = value.substring(1, value.length() - 1);
    } else {
      valueType = JsonElement.VALUE_PLAIN;
    }
    value = StringUtil.unescape(value);
    this.value = value;
  }

  @Override
  public void onEnd(String value) {
    try {
      // Empty end text adds the pending value as an unnamed child of current, which is how array
      // items are stored.
      if (StringUtil.isEmpty(value)) {
        current.addChild(new JsonElement(JsonElement.NODE_VALUE, "", this.value,
            valueType));
      } else if (value.equals("}")) {
        if (current.getParent() != null && current.getParent().getNodeType() == JsonElement.NODE_ARRAY) {
          current = current.getParent();
        }
      } else {
        // Any other end text stores the pending value on current and moves to its parent, while
        // "]" changes nothing.
        if (!value.equals("}") && !value.equals("]")) {
          current.setValueType(valueType);
          current.setValue(this.value);
          current = current.getParent();
        }
      }
    } catch (SqlException e) {

    }

  }

  @Override
  public void onStart(String Structure) {
    try {
      // The first start event creates the root object named json, whatever its text.
      if (current == null) {
        root = new JsonElement(JsonElement.NODE_OBJECT, "json", "");
        current = root;
      } else {

        // An opening bracket turns current into an array. An opening brace inside an array adds a
        // new object item and descends into it; otherwise the brace marks current as an object.
        // Any other text names a new lower-cased child, which becomes current.
        if (Structure.equals("[")) {
          current.setNodeType(JsonElement.NODE_ARRAY);

        } else if (Structure.equals("{")) {
          if (current.getNodeType() == JsonElement.NODE_ARRAY) {
            JsonElement jArrayValue = new JsonElement(
                JsonElement.NODE_OBJECT);
            jArrayValue.setParent(current);
            current.addChild(jArrayValue);
            current = jArrayValue;
          } else {
            current.setNodeType(JsonElement.NODE_OBJECT);
          }
        } else {
          JsonElement child = new JsonElement(
              JsonElement.NODE_VALUE, Structure.toLowerCase());
          child.setParent(current);
          current.addChild(child);
          current = child;
        }

      }
    } catch (SqlException e) {
    }

  }

  /**
   * Parser diagnostics and the remaining callbacks are ignored.
   */
  @Override
  public void onError(int ErrorCode, String Description) {
  }

  @Override
  public void onWarning(String Description) {
  }

  @Override
  public void onNotice(String Description) {
  }

  public void onDetail(int Detail, String Description) {
  }

  public void onTriple(String Left, int RecordType, String RecordCode) {
  }

  public void onRecord(int Position, String AppType) {
  }

  public void onPair(String Key, String Value) {
  }

  public void onFlags(String Key, boolean[] Flags) {
  }

  public void onFullEntry(String Path, String Symbol, String Name,
      String ObjectType, String ContentType, boolean IsNewDir) {
  }

  public void onFieldInt(String Type, int Name, String Length) {
  }

  public void onMarker(String value) {
  }

  public void onBytesEntry(byte[] Path, String Symbol, String Name,
      String ObjectType, boolean[] Flags) {
  }
}
