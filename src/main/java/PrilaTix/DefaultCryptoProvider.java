/*
 * Maps algorithm names to the classes that implement them. The list methods report the supported
 * names. Most getters check the requested name first, through a switch on the upper-cased name for
 * hashes or through the inherited has-checks for the rest, and then return an instance or throw a
 * CryptoException naming the algorithm.
 */
package PrilaTix;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in provider: RSA, the MD5 and SHA-2/SHA-3 hashes, AES, Blowfish and the MGF1 mask
 * generation function.
 */
class DefaultCryptoProvider extends CryptoProvider
{
  @Override
  public String getProviderName()
  {
    return "/n software Default Crypto Provider";
  }

  @Override
  public List listAsymmetricAlgorithms()
  {
    return Arrays.asList("RSA");
  }

  @Override
  public List listHashAlgorithms()
  {
    return Arrays.asList("MD5", "SHA-224", "SHA-256", "SHA-512/256", "SHA3-384");
  }

  @Override
  public List listSymmetricAlgorithms()
  {
    return Arrays.asList("AES");
  }

  @Override
  public List listKeyDerivations()
  {
    return Arrays.asList("MGF1");
  }

  @Override
  public List listSymmetricCiphers()
  {
    return Arrays.asList("Blowfish");
  }

  @Override
  public AsymmetricAlgorithm getAsymmetricAlgorithm(String name) throws CryptoException
  {
    // No check is made here; the upper-cased name is handed to RsaCipher.getInstance, which
    // decides what to do with it.
    return RsaCipher.getInstance(name.toUpperCase());
  }

  @Override
  public HashAlgorithm getHashAlgorithm(String name) throws CryptoException
  {
    // Upper-casing makes the match case-insensitive, so "sha-256" selects Sha256Digest.
    switch (name.toUpperCase())
    {
      case "MD5":
        return new Md5Digest();
      case "SHA-224":
        return new Sha224Digest();
      case "SHA-256":
        return new Sha256Digest();
      case "SHA-512/256":
        return new Sha512t256Digest();
      case "SHA3-384":
        return new DefaultParams();
      default:
        throw unsupported(name);
    }
  }

  @Override
  public SymmetricAlgorithm getSymmetricAlgorithm(String name) throws CryptoException
  {
    // Only the name check is made; any accepted name yields an AesCipher.
    if (!hasSymmetricAlgorithm(name))
      throw unsupported(name);
    return new AesCipher();
  }

  @Override
  public SymmetricCipher getSymmetricCipher(String name) throws CryptoException
  {
    if (!hasSymmetricCipher(name))
      throw unsupported(name);
    return new BlowfishCipher();
  }

  @Override
  public KeyDerivation getKeyDerivation(String name) throws CryptoException
  {
    if (!hasKeyDerivation(name))
      throw unsupported(name);
    return new Mgf1KeyDerivation();
  }

  /**
   * Returns the exception rather than throwing it, so callers write throw unsupported(name) and
   * the compiler sees the branch end.
   */
  private static CryptoException unsupported(String name)
  {
    return new CryptoException("Unsupported algorithm: " + name + ".");
  }
}
