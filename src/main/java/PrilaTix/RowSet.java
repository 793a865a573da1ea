package PrilaTix;

/** A set of rows attached to a statement (the engine's row cursors). */
public interface RowSet {
}
