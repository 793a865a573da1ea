package PrilaTix;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

/**
 * An EC key: modulus is the private value d, publicExponent the curve, privateExponent the public point.
 */
abstract class BaseKey extends KeyBase {
  protected BigInteger modulus;
  protected ECParameterSpec publicExponent;
  protected ECPoint privateExponent;

  /** The curve named by oid. */
  protected ECParameterSpec decodeExponent(String oid) {
    try {
      AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
      p.init(new ECGenParameterSpec(oid));
      return p.getParameterSpec(ECParameterSpec.class);
    } catch (Exception e) {
      throw new AsnException(e, 280, "Unsupported curve: " + oid + ".");
    }
  }

  /** An uncompressed point 04 || X || Y. */
  protected ECPoint decodePrivate(byte[] data, String oid) {
    int n = (data.length - 1) / 2;
    if (data.length < 3 || data[0] != 4 || data.length != 2 * n + 1) {
      throw new AsnException(280, "Error decoding key: unsupported public point encoding.");
    }
    return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, n + 1)), new BigInteger(1, Arrays.copyOfRange(data, n + 1, data.length)));
  }

  protected void setPassword(String password) {
    applyPassword(password);
  }

  @Override
  protected void buildKeys(String providerName) {
    if (publicExponent == null) {
      throw new AsnException(280, "EC key data names no curve.");
    }
    try {
      java.security.KeyFactory f = getKeyFactory("EC", providerName);
      privateKey = f.generatePrivate(new ECPrivateKeySpec(modulus, publicExponent));
      if (privateExponent != null) {
        publicKey = f.generatePublic(new ECPublicKeySpec(privateExponent, publicExponent));
      }
    } catch (Exception e) {
      throw new AsnException(e, 280, "Could not validate EC key data.");
    }
  }
}
