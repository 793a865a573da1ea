package PrilaTix;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in provider: catalogs are the asymmetric ciphers, schemas the hashes, tables the
 * AES family, columns the Blowfish family and procedures the mask generation functions.
 */
class DefaultCryptoProvider extends CryptoProvider
{
  @Override
  public String getProviderName()
  {
    return "/n software Default Crypto Provider";
  }

  @Override
  public List listCatalogs()
  {
    return Arrays.asList("RSA");
  }

  @Override
  public List listSchemas()
  {
    return Arrays.asList("MD5", "SHA-224", "SHA-256", "SHA-512/256", "SHA3-384");
  }

  @Override
  public List listTables()
  {
    return Arrays.asList("AES");
  }

  @Override
  public List listProcedures()
  {
    return Arrays.asList("MGF1");
  }

  @Override
  public List listColumns()
  {
    return Arrays.asList("Blowfish");
  }

  @Override
  public CatalogInfo getCatalogInfo(String s) throws CryptoException
  {
    return RsaCipher.getInstance(s.toUpperCase());
  }

  @Override
  public HashAlgorithm getSchemaInfo(String s) throws CryptoException
  {
    switch (s.toUpperCase())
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
        throw unsupported(s);
    }
  }

  @Override
  public SymmetricAlgorithm getTableMetadata(String s) throws CryptoException
  {
    if (!hasTable(s))
      throw unsupported(s);
    return new AesCipher();
  }

  @Override
  public SymmetricCipher getColumnMetadata(String s) throws CryptoException
  {
    if (!hasColumn(s))
      throw unsupported(s);
    return new BlowfishCipher();
  }

  @Override
  public KeyDerivation getProcedureMetadata(String s) throws CryptoException
  {
    if (!hasProcedure(s))
      throw unsupported(s);
    return new Mgf1KeyDerivation();
  }

  private static CryptoException unsupported(String name)
  {
    return new CryptoException("Unsupported algorithm: " + name + ".");
  }
}
