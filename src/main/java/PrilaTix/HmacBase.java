package PrilaTix;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hash (HMAC, RFC 2104) over the named hash, run by the JDK's Mac; fed and
 * finished through the HashAlgorithm calls.
 */
public abstract class HmacBase extends HashAlgorithm {
  private final Mac mac;

  protected HmacBase(String hashName, byte[] key) throws CryptoException {
    try {
      mac = Mac.getInstance("Hmac" + hashName);
    } catch (Exception e) {
      throw new CryptoException(e);
    }
    digestBits = mac.getMacLength() * 8;
    setKey(key);
  }

  public void setKey(byte[] key) throws CryptoException {
    try {
      mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, mac.getAlgorithm()));
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  /** Keys the HMAC with the key material derived from a password. */
  public void setPassword(String password) throws CryptoException {
    setKey(deriveKey(password).getKey());
  }

  protected abstract KeyMaterial deriveKey(String password) throws CryptoException;

  @Override
  public void reset() {
    mac.reset();
  }

  @Override
  protected void update(byte[] data, int offset, int length) {
    mac.update(data, offset, length);
  }

  @Override
  protected byte[] digest() {
    return mac.doFinal();
  }
}
