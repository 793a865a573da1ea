package PrilaTix;

/**
 * Receives the events of a JsonPathParser. Each event has two names; a handler overrides either,
 * and the first name of each pair, which the parser fires, passes the event on to the second.
 */
public interface ValueHandler {
  /** A structure starts: "json" for the document, a member name, or "{" / "[". */
  default void onStructure(String name) {
    onStart(name);
  }

  default void onStart(String name) {
  }

  /** A structure ends: a member name, "}" / "]", "json", or "" after a scalar array item. */
  default void onToken(String name) {
    onEnd(name);
  }

  default void onEnd(String name) {
  }

  /** A scalar's raw text: strings keep their quotes and escapes. */
  default void onScalar(String raw) {
    onValue(raw);
  }

  default void onValue(String raw) {
  }

  default void onError(int code, String description) {
    onItem(code, description);
  }

  default void onItem(int code, String description) {
  }

  default void onWarning(String description) {
    onKeyword(description);
  }

  default void onKeyword(String description) {
  }

  default void onNotice(String description) {
    onDelimiter(description);
  }

  default void onDelimiter(String description) {
  }
}
