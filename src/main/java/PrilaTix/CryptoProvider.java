package PrilaTix;

import java.util.List;
import java.util.Map;

abstract class CryptoProvider
{

  public CryptoProvider()
  {
  }

  public static Object getFromMap(Map map, Object key)
  {
    return map.get(key);
  }

  public static void putInMap(Map map, Object key, Object value)
  {
    map.put(key, value);
  }

  public static Object newInstance(Class c) throws Exception  {
    return c.newInstance();
  }

  public static void setProviderByFlag(boolean allowProviderOverride)
  {
    setProvider(createProvider(allowProviderOverride));
  }

  public static void setProvider(Object pro)
  {
    if(pro instanceof CryptoProvider)
    {
      defaultProvider = (CryptoProvider)pro;
    } else
    {
      if(!(pro instanceof String))
        return;
      String proviederClassName = (String)pro;
      if(proviederClassName == null || proviederClassName.length() == 0 || Base64Encoder.equalsIgnoreCase(proviederClassName, "/n software Default Crypto Provider"))
        defaultProvider = new DefaultCryptoProvider();
      else
        try
        {
          defaultProvider = new NamedCryptoProvider(proviederClassName);
        }
        catch(Exception ex)
        {
          throw new CryptoException(ex, 202, "Could not set default crypto provider: " + CryptoException.describe(ex));
        }
    }
  }

  public static CryptoProvider getProvider() {
    return defaultProvider;
  }

  public static CryptoProvider createProvider(boolean allowProviderOverride) {
    CryptoProvider provider = null;

    provider = new DefaultCryptoProvider();
    return provider;
  }

  public abstract String getProviderName();

  private boolean containsIgnoreCase(List list, String item)
  {
    for(int i = 0; i < list.size(); i++)
      if(((String)list.get(i)).toLowerCase().equals(item.toLowerCase()))
        return true;

    return false;
  }

  public abstract List listCatalogs()
    throws CryptoException;

  public abstract List listSchemas()
    throws CryptoException;

  public abstract List listTables()
    throws CryptoException;

  public abstract List listProcedures()
    throws CryptoException;

  public abstract List listColumns()
    throws CryptoException;

  public abstract CatalogInfo getCatalogInfo(String s)
    throws CryptoException;

  public abstract HashAlgorithm getSchemaInfo(String s)
    throws CryptoException;

  public abstract SymmetricAlgorithm getTableMetadata(String s)
    throws CryptoException;

  public abstract SymmetricCipher getColumnMetadata(String s)
    throws CryptoException;

  public abstract KeyDerivation getProcedureMetadata(String s)
    throws CryptoException;

  public boolean hasCatalog(String catalog)
  {
    try
    {
      return containsIgnoreCase(listCatalogs(), catalog);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasSchema(String schema)
  {
    try
    {
      return containsIgnoreCase(listSchemas(), schema);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasTable(String table)
  {
    try
    {
      return containsIgnoreCase(listTables(), table);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasProcedure(String procedure)
  {
    try
    {
      return containsIgnoreCase(listProcedures(), procedure);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasColumn(String column)
  {
    try
    {
      return containsIgnoreCase(listColumns(), column);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  private static CryptoProvider defaultProvider = new DefaultCryptoProvider();

}
