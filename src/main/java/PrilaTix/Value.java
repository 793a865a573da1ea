package PrilaTix;

/**
 * A value of a row cell or of an expression evaluated over a row.
 */
public interface Value extends DataValue {
}
