package PrilaTix;

/** An item of a FROM list: a table reference or a join. */
public interface SelectItem {
  TableRef getFrom();
}
