package PrilaTix;

/** Told about changes of a result column model's columns. */
public interface ColumnListener {
}
