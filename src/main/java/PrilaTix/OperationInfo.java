package PrilaTix;

/**
 * An operation that describes itself.
 * (proto: written with only what its files use; the core branch writes the full one.)
 */
public interface OperationInfo {
    /** The rsb:info XML that documents the operation. */
    String getInfo();
}
