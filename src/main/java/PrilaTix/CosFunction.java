/*
 * SQL COS function that returns the cosine of its first argument as a double and rejects a null
 * argument with an error.
 */
package PrilaTix;

public class CosFunction extends FunctionBase
{
  public CosFunction()
  {
    super("COS", java.sql.Types.DOUBLE, 1, 1);
  }

  @Override
  public Object evaluate(Object[] args)
    throws Exception
  {
    this.checkArguments(args);

    if (args[0] == null)
      throw MessageFormatter.createError("Function",
        MessageFormatter.localize("The parameter is not a valid value."), new Object[0]);

    // Math.cos reads the value as radians; e.g. 0 gives 1.0.
    return Math.cos(ArgumentConverter.toDouble(args[0], 0d));
  }
}
