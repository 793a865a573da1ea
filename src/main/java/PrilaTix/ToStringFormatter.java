package PrilaTix;

/**
 * A formatter that turns its value into text.
 */
public interface ToStringFormatter {
    /** The rsb:info XML that documents the formatter. */
    String getInfo();
}
