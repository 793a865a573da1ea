package PrilaTix;

/** A column node that may be * or t.*. */
public interface StarNode {
  /** Whether the statement names the column's table. */
  boolean isQualified();
}
