package PrilaTix;

/**
 * A value formatter of the scripts.
 * (proto: written with only what its files use; the fmt branch writes the full one.)
 */
public interface Formatter {
    /** The rsb:info XML that documents the formatter. */
    String getInfo();
}
