package PrilaTix;

/**
 * Receives the events of a JsonStreamParser.
 */
public interface ValueHandler {
  /** A structure starts: "json" for the document, a member name, or "{" / "[". */
  default void onStart(String name) {
  }

  /** A structure ends: a member name, "}" / "]", "json", or "" after a scalar array item. */
  default void onEnd(String name) {
  }

  /** A scalar's raw text: strings keep their quotes and escapes. */
  default void onValue(String raw) {
  }

  default void onError(int code, String description) {
  }

  default void onWarning(String description) {
  }

  default void onNotice(String description) {
  }
}
