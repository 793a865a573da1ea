/*
 * Loads a CryptoProvider subclass by its class name, creates one instance of it, and forwards each
 * overridden call below to that instance unchanged. Provider names, algorithm lists and algorithm
 * objects therefore all come from the loaded class.
 */
package PrilaTix;

import java.util.List;

/** A provider given by class name: an instance of that CryptoProvider subclass answers every call. */
class NamedCryptoProvider extends CryptoProvider
{
  /**
   * Fixed at construction; every call below goes to it.
   */
  private final CryptoProvider target;

  NamedCryptoProvider(String className) throws Exception
  {
    // asSubclass rejects a class outside CryptoProvider with a ClassCastException before any
    // instance is made, and a class that cannot be found throws from Class.forName; both
    // exceptions propagate out of the constructor.
    target = (CryptoProvider) newInstance(Class.forName(className).asSubclass(CryptoProvider.class));
  }

  @Override
  public String getProviderName()
  {
    return target.getProviderName();
  }

  @Override
  public List listAsymmetricAlgorithms() throws CryptoException
  {
    return target.listAsymmetricAlgorithms();
  }

  @Override
  public List listHashAlgorithms() throws CryptoException
  {
    return target.listHashAlgorithms();
  }

  @Override
  public List listSymmetricAlgorithms() throws CryptoException
  {
    return target.listSymmetricAlgorithms();
  }

  @Override
  public List listKeyDerivations() throws CryptoException
  {
    return target.listKeyDerivations();
  }

  @Override
  public List listSymmetricCiphers() throws CryptoException
  {
    return target.listSymmetricCiphers();
  }

  @Override
  public AsymmetricAlgorithm getAsymmetricAlgorithm(String name) throws CryptoException
  {
    return target.getAsymmetricAlgorithm(name);
  }

  @Override
  public HashAlgorithm getHashAlgorithm(String name) throws CryptoException
  {
    return target.getHashAlgorithm(name);
  }

  @Override
  public SymmetricAlgorithm getSymmetricAlgorithm(String name) throws CryptoException
  {
    return target.getSymmetricAlgorithm(name);
  }

  @Override
  public SymmetricCipher getSymmetricCipher(String name) throws CryptoException
  {
    return target.getSymmetricCipher(name);
  }

  @Override
  public KeyDerivation getKeyDerivation(String name) throws CryptoException
  {
    return target.getKeyDerivation(name);
  }
}
