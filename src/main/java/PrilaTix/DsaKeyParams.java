package PrilaTix;

import java.math.BigInteger;

class DsaKeyParams extends KeyBaseDsa
{
  public DsaKeyParams(byte paramBytes[], String password)
  {
    DerReader er = new DerReader(paramBytes);

    try
    {
      er.skip();
      er.skip();

      prime = new BigInteger(1, er.readBytes());
      subprime = new BigInteger(1, er.readBytes());
      generator = new BigInteger(1, er.readBytes());
      publicValue = new BigInteger(1, er.readBytes());
      privateValue = new BigInteger(1, er.readBytes());
    }
    catch(Exception ex)
    {
      throw new KeyException(280, "Error decoding key: password was incorrect.");
    }


    applyPassword(password);
  }
}
