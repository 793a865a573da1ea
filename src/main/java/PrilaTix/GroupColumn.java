package PrilaTix;

/** A column that groups other columns and is kept as one column when pinned columns are flattened. */
public interface GroupColumn extends ColumnBase {
}
