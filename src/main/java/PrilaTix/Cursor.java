package PrilaTix;

/** Moves over the rows a call output. */
public interface Cursor {
  boolean atEnd();

  /** Moves to the next row; false when there is none. */
  boolean move(int count) throws QueryException;

  /**
   * The row the cursor stands on, read as named settings.
   */
  ConfigSource current();
}
