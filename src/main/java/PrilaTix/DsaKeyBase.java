package PrilaTix;

import java.math.BigInteger;

/**
 * KeyBaseDsa under the parameter names p, q, g, y, x.
 */
abstract class DsaKeyBase extends KeyBaseDsa {
  protected BigInteger p, q, g, y, x;

  @Override
  protected void applyPassword(String password) {
    prime = p;
    subprime = q;
    generator = g;
    publicValue = y;
    privateValue = x;
    super.applyPassword(password);
  }
}
