package PrilaTix;

/**
 * Something a connection can be opened to.
 */
public interface Connectable {
}
