package PrilaTix;

/** Receives each row a child request produces. */
public interface ResultHandler {
  /**
   * Called once for each row a context outputs, in the order it was added.
   */
  void handleRow(ConfigSource row) throws QueryException;
}
