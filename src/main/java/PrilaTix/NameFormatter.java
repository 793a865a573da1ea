package PrilaTix;

/**
 * A formatter of names.
 */
public interface NameFormatter {
    /** The rsb:info XML that documents the formatter. */
    String getDescription();
}
