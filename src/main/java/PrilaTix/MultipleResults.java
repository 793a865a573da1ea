package PrilaTix;

/** Results of several statements, walked one after another. */
public interface MultipleResults {
  /**
   * Moves on to the result of the next statement.
   */
  boolean nextResult() throws SqlException;
}
