/*
 * Keccak digest fixed at 384-bit output; construction resets it, and clone copies the running
 * state into a new instance.
 */
package PrilaTix;

public class DefaultParams extends KeccakDigest
{
  public DefaultParams()
  {
    bitLength = 384;
    paramLength = 104;

    try
    {
      reset();
    }
    catch(Exception ex)
    {
    }
  }

  @Override
  public Object clone()
  throws CloneNotSupportedException
  {
    DefaultParams r = new DefaultParams();
    
    copyTo(r);
    return r;
  }
}
