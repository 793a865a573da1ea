/*
 * SQL PI function that checks its arguments and returns Math.PI as a double.
 */
package PrilaTix;

public class PiFunction extends FunctionBase
{
  public PiFunction()
  {
    super("PI", java.sql.Types.DOUBLE, 0, 0);
  }

  @Override
  public Object evaluate(Object[] args)
    throws Exception
  {
    this.checkArguments(args);

    return Math.PI;
  }
}
