package PrilaTix;

/**
 * A source of one typed SQL value.
 */
public interface ValueSource {
}
