package PrilaTix;

import java.math.BigInteger;

class DsaKeyParams extends DsaKeyBase
{
  public DsaKeyParams(byte paramBytes[], String password)
  {
    DerReader er = new DerReader(paramBytes);

    try
    {
      er.skip();
      er.skip();

      p = new BigInteger(1, er.readBytes());
      q = new BigInteger(1, er.readBytes());
      g = new BigInteger(1, er.readBytes());
      y = new BigInteger(1, er.readBytes());
      x = new BigInteger(1, er.readBytes());
    }
    catch(Exception ex)
    {
      throw new KeyException(280, "Error decoding key: password was incorrect.");
    }


    applyPassword(password);
  }
}
