/*
 * Reads the DSA prime, subprime, generator and public value as unsigned integers from four
 * consecutive blocks, then applies the password. Any read failure raises CryptoException code 280.
 */
package PrilaTix;

import java.math.BigInteger;

class SshDsaKeyParams extends KeyBaseDsa
{
  public SshDsaKeyParams(ByteSource in, String password)
  {
    try
    {
      prime = new BigInteger(1, in.readBlock());
      subprime = new BigInteger(1, in.readBlock());
      generator = new BigInteger(1, in.readBlock());
      publicValue = new BigInteger(1, in.readBlock());
    }
    catch(Exception ex)
    {
      throw new CryptoException(280, "Error decoding key: password was incorrect.");
    }

    applyPassword(password);
  }
}
