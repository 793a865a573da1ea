package PrilaTix;

public class PiFunction extends FunctionBase
{
  public PiFunction()
  {
    super("PI", 8, 0, 0);
  }

  @Override
  public Object invoke(Object[] args)
    throws Exception
  {
    this.checkArgs(args);

    return Math.PI;
  }
}
