package PrilaTix;

/**
 * The ResultCursor interface is implemented by classes which are able to traverse a result set.
 */
public interface ResultCursor {
    /**
     * Returns true if the cursor has not traversed all rows.
     *
     * @return True if the cursor has not traversed all rows, and false otherwise.
     */
    boolean hasMoreRows();

    /**
     * Returns the value contained in the given column of the current row.
     *
     * @param index The zero-based index of the desired column.
     * @return The value for the desired column.
     * @throws CursorException
     */
    Object getValue(int index) throws CursorException;

    /**
     * Returns the FromClause object for the underlying results.
     *
     * @return The FromClause object for this set of results.
     * @throws CursorException
     */
    FromClause getKey() throws CursorException;

    /**
     * Returns an array of column descriptors for this set of results.
     *
     * @return An array of column descriptors for this set of results.
     * @throws CursorException
     */
    TdsColumn[] getColumns() throws CursorException;
}
