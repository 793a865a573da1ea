/*
 * Holds the parts of an EC key and turns them into JCA keys. decodeCurve and decodePublicPoint
 * fill curve and publicPoint from encoded data, and buildKeys then makes the private key, plus the
 * public key when a point is present. Failures surface as AsnException with code 280.
 */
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
 * An EC key: the private value d, the curve and the public point.
 */
abstract class KeyBaseEc extends KeyBase {
  protected BigInteger privateValue;
  protected ECParameterSpec curve;
  protected ECPoint publicPoint;

  /** The curve named by oid. */
  protected ECParameterSpec decodeCurve(String oid) {
    try {
      AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
      p.init(new ECGenParameterSpec(oid));
      return p.getParameterSpec(ECParameterSpec.class);
    } catch (Exception e) {
      // Any failure of the lookup, such as an unknown name, is wrapped here.
      throw new AsnException(e, 280, "Unsupported curve: " + oid + ".");
    }
  }

  /** An uncompressed point 04 || X || Y. */
  protected ECPoint decodePublicPoint(byte[] data, String oid) {
    int n = (data.length - 1) / 2;
    // The length must be odd so X and Y get equal halves: 65 bytes give n = 32, with X from bytes
    // 1 to 32 and Y from 33 to 64, both read as unsigned.
    if (data.length < 3 || data[0] != 4 || data.length != 2 * n + 1) {
      throw new AsnException(280, "Error decoding key: unsupported public point encoding.");
    }
    return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, n + 1)), new BigInteger(1, Arrays.copyOfRange(data, n + 1, data.length)));
  }

  @Override
  protected void buildKeys(String providerName) {
    if (curve == null) {
      throw new AsnException(280, "EC key data names no curve.");
    }
    try {
      java.security.KeyFactory f = getKeyFactory("EC", providerName);
      privateKey = f.generatePrivate(new ECPrivateKeySpec(privateValue, curve));
      if (publicPoint != null) {
        publicKey = f.generatePublic(new ECPublicKeySpec(publicPoint, curve));
      }
    } catch (Exception e) {
      throw new AsnException(e, 280, "Could not validate EC key data.");
    }
  }
}
