/*
 * Cursor contract for positioning within result rows and reporting count and state; every method
 * but isEmpty may throw.
 */
package PrilaTix;

public interface ResultCursor2 {
    boolean seek(int position) throws Exception;

    int getPosition() throws Exception;

    void setPosition(int position) throws Exception;

    int getRowCount() throws Exception;

    boolean hasNext() throws Exception;

    boolean isClosed() throws Exception;

    boolean isEmpty();
}
