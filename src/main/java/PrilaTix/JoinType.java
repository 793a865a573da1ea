/*
 * The join kinds; for NONE, JoinClause prints just "JOIN", with no keyword before it.
 */
package PrilaTix;

public enum JoinType {
  NONE, INNER, LEFT, RIGHT, FULL, CROSS
}
