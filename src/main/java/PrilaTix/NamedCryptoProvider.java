package PrilaTix;

import java.util.List;

/** A provider given by class name: an instance of that CryptoProvider subclass answers every call. */
class NamedCryptoProvider extends CryptoProvider
{
  private final CryptoProvider target;

  NamedCryptoProvider(String className) throws Exception
  {
    target = (CryptoProvider) newInstance(Class.forName(className).asSubclass(CryptoProvider.class));
  }

  @Override
  public String getProviderName()
  {
    return target.getProviderName();
  }

  @Override
  public List listCatalogs() throws CryptoException
  {
    return target.listCatalogs();
  }

  @Override
  public List listSchemas() throws CryptoException
  {
    return target.listSchemas();
  }

  @Override
  public List listTables() throws CryptoException
  {
    return target.listTables();
  }

  @Override
  public List listProcedures() throws CryptoException
  {
    return target.listProcedures();
  }

  @Override
  public List listColumns() throws CryptoException
  {
    return target.listColumns();
  }

  @Override
  public CatalogInfo getCatalogInfo(String s) throws CryptoException
  {
    return target.getCatalogInfo(s);
  }

  @Override
  public HashAlgorithm getSchemaInfo(String s) throws CryptoException
  {
    return target.getSchemaInfo(s);
  }

  @Override
  public SymmetricAlgorithm getTableMetadata(String s) throws CryptoException
  {
    return target.getTableMetadata(s);
  }

  @Override
  public SymmetricCipher getColumnMetadata(String s) throws CryptoException
  {
    return target.getColumnMetadata(s);
  }

  @Override
  public KeyDerivation getProcedureMetadata(String s) throws CryptoException
  {
    return target.getProcedureMetadata(s);
  }
}
