/*
 * Decodes DSA key parameters from DER bytes. It skips two leading elements, reads the prime,
 * subprime, generator, public and private values, then applies the password.
 */
package PrilaTix;

import java.math.BigInteger;

class DsaKeyParams extends KeyBaseDsa
{
  public DsaKeyParams(byte paramBytes[], String password)
  {
    DerReader reader = new DerReader(paramBytes);

    try
    {
      // Any failure while reading is reported as the incorrect-password error below.
      reader.skip();
      reader.skip();

      // Signum 1 makes each byte array read as a non-negative magnitude.
      prime = new BigInteger(1, reader.readBytes());
      subprime = new BigInteger(1, reader.readBytes());
      generator = new BigInteger(1, reader.readBytes());
      publicValue = new BigInteger(1, reader.readBytes());
      privateValue = new BigInteger(1, reader.readBytes());
    }
    catch(Exception ex)
    {
      throw new KeyException(280, "Error decoding key: password was incorrect.");
    }


    applyPassword(password);
  }
}
