/*
 * Walks a JSON string once with the cursor pos and reports it to the handler as start, value and
 * end calls. parse resets the cursor and descends through value, object and array, which read
 * tokens through peek, next, expect and scalar, each of which skips whitespace first. The text and
 * cursor are fields, so an instance parses one document at a time.
 */
package PrilaTix;

/**
 * A streaming JSON parser that reports the document to a ValueHandler (see its events).
 * Options: FireEventsOnBrackets (report "{", "}", "[", "]"); with validation off, bare scalars
 * other than true/false/null and numbers are passed on as they are.
 */
class JsonStreamParser {
  private final ValueHandler handler;
  private boolean validate = true;
  private boolean bracketEvents;
  private String text;
  private int pos;

  JsonStreamParser(ValueHandler handler) {
    this.handler = handler;
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  /** Sets an option given as "Name=Value"; options other than FireEventsOnBrackets have no effect. */
  public void setOption(String setting) throws QueryException {
    String[] nv = setting.split("=", 2);
    if (nv.length == 2 && nv[0].trim().equalsIgnoreCase("FireEventsOnBrackets")) {
      bracketEvents = StringUtil.toBoolean(nv[1], false);
    }
  }

  public void parse(String json) throws QueryException {
    text = json;
    pos = 0;
    handler.onStart("json");
    value();
    // Anything but whitespace left after the root value is an error, so "1 2" fails here at
    // position 2.
    if (skipSpace() < text.length()) {
      throw error("Unexpected text after the JSON value");
    }
    handler.onEnd("json");
  }

  private void value() throws QueryException {
    char c = peek();
    if (c == '{') {
      object();
    } else if (c == '[') {
      array();
    } else {
      handler.onValue(scalar());
    }
  }

  private void object() throws QueryException {
    bracket("{");
    if (peek() != '}') {
      do {
        if (peek() != '"') {
          throw error("Expected a member name");
        }
        // scalar returns the name with its quotes, so they are cut off before unescaping.
        String raw = scalar();
        String name = StringUtil.unescape(raw.substring(1, raw.length() - 1));
        expect(':');
        handler.onStart(name);
        value();
        handler.onEnd(name);
      } while (next(','));
    }
    expect('}');
    if (bracketEvents) {
      handler.onEnd("}");
    }
  }

  private void array() throws QueryException {
    bracket("[");
    if (peek() != ']') {
      do {
        char c = peek();
        // Nested containers go through value without events of their own, while a scalar element
        // is closed with onEnd("") to mark its end in the array.
        if (c == '{' || c == '[') {
          value();
        } else {
          handler.onValue(scalar());
          handler.onEnd("");
        }
      } while (next(','));
    }
    expect(']');
    if (bracketEvents) {
      handler.onEnd("]");
    }
  }

  private void bracket(String b) {
    pos++;
    if (bracketEvents) {
      handler.onStart(b);
    }
  }

  /** The raw text of a string (quoted, escapes kept) or of a bare scalar. */
  private String scalar() throws QueryException {
    int start = skipSpace();
    if (peek() == '"') {
      // A backslash skips the character after it, so the escaped quote in "a\"b" does not end the
      // string and all six characters are returned.
      for (pos++; pos < text.length() && text.charAt(pos) != '"'; pos++) {
        if (text.charAt(pos) == '\\') {
          pos++;
        }
      }
      if (pos >= text.length()) {
        throw error("Unterminated string");
      }
      return text.substring(start, ++pos);
    }
    // A bare scalar runs to the next delimiter or whitespace; with validation on, "1.5e3" passes
    // but ".5" or "1." fail.
    while (pos < text.length() && ",:{}[] \t\r\n".indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    String raw = text.substring(start, pos);
    if (raw.isEmpty() || validate && !raw.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
      throw error("Invalid value");
    }
    return raw;
  }

  private int skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
    return pos;
  }

  private char peek() {
    // At the end of the text this returns '\0', which matches no expected character, so truncated
    // input ends in an error.
    return skipSpace() < text.length() ? text.charAt(pos) : '\0';
  }

  private boolean next(char c) {
    if (peek() != c) {
      return false;
    }
    pos++;
    return true;
  }

  private void expect(char c) throws QueryException {
    if (!next(c)) {
      throw error("Expected '" + c + "'");
    }
  }

  private QueryException error(String message) {
    return new QueryException("JSON", message + " at position " + pos + ".");
  }
}
