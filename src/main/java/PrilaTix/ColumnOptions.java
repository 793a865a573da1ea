package PrilaTix;

/** The extra options of a ColumnDescriptor; no option is read yet. */
public class ColumnOptions {
}
