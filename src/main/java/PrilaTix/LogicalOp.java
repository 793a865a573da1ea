/*
 * The three boolean connectives, And, Or and Not, as enum constants.
 */
package PrilaTix;

public enum LogicalOp {
  And, Or, Not
}
