package PrilaTix;

import java.math.BigInteger;

/** An RSA key: modulus and public exponent, plus the private exponent when it is a private key. */
public class RsaKey {
  public final BigInteger modulus;
  public final BigInteger publicExponent;
  public final BigInteger privateExponent;

  public RsaKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    this.privateExponent = privateExponent;
  }
}
