package PrilaTix;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A key read from its encoded parameters; applyPassword() builds the JCA keys from them.
 */
abstract class KeyBase {
  protected int keyType;
  protected PublicKey publicKey;
  protected PrivateKey privateKey;

  /** providerName null: the default JCA provider. */
  protected KeyFactory getKeyFactory(String alg, String providerName) throws Exception {
    return providerName == null ? KeyFactory.getInstance(alg) : KeyFactory.getInstance(alg, providerName);
  }

  /** The parameters are already in the clear here, so the password unlocks nothing more. */
  protected void applyPassword(String password) {
    buildKeys(null);
  }

  protected abstract void buildKeys(String providerName);
}
