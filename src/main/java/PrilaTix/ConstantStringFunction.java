/*
 * A function that ignores its arguments and always returns the string fixed at construction, along
 * with the code it was given.
 */
package PrilaTix;

class ConstantStringFunction extends FunctionBase
{

  public ConstantStringFunction(int code, String value, int returnType)
  {
    super(returnType);
    this.code = code;
    this.value = value;
  }

  @Override
  protected Object evaluate(String args[])
    throws EvaluationException
  {
    return value;
  }

  @Override
  public int getCode()
  {
    return code;
  }
  int code;
  private String value;
}
