package PrilaTix;

/**
 * An expression that can stand as the operand of another.
 */
public abstract class Operand extends Expression {
  protected Operand(String alias, Operand... operands) {
    super(alias, operands);
  }
}
