/*
 * Evaluates a scalar function for each row: the argument Values are unwrapped to plain objects and
 * passed to the function, and its result is wrapped back into a Value.
 */
package PrilaTix;

/**
 * A call of a scalar SQL function, evaluated per row.
 */
public class FunctionOperand extends Operand {
  private final FunctionBase function;

  public FunctionOperand(FunctionBase function, String alias, Operand... args) {
    super(alias, args);
    this.function = function;
  }

  @Override
  protected Value compute(Row row, Value[] args) throws Exception {
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++)
      values[i] = args[i].getValue();
    Object result = function.evaluate(values);
    // A null result becomes the shared NullValue, so callers see SQL NULL rather than a literal
    // that holds null.
    return result == null ? NullValue.INSTANCE : new LiteralValue(result);
  }

  @Override
  protected int getSqlType() {
    return function.getSqlType();
  }
}
