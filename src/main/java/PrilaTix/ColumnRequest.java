package PrilaTix;

/**
 * The columns a cursor asks of its source: all of them.
 */
public class ColumnRequest {
}
