/*
 * Abstract base for crypto providers, plus one process-wide default provider kept in a static
 * field. Subclasses supply the algorithm lists and lookups. The has* methods search those lists
 * ignoring case and treat any failure while listing as "not available". setProvider replaces the
 * default either with a provider object or by class name. Names that fail to construct become
 * CryptoException 202.
 */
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
    // Exceptions thrown by the class's constructor propagate to the caller.
    return c.newInstance();
  }

  public static void setProviderByFlag(boolean allowProviderOverride)
  {
    // createProvider ignores the flag, so this always installs a fresh DefaultCryptoProvider.
    setProvider(createProvider(allowProviderOverride));
  }

  public static void setProvider(Object pro)
  {
    // Null and values that are neither a provider nor a String fall through and leave the current
    // default unchanged.
    if(pro instanceof CryptoProvider)
    {
      defaultProvider = (CryptoProvider)pro;
    } else
    {
      if(!(pro instanceof String))
        return;
      String providerClassName = (String)pro;
      // An empty name, or the built-in default's name in any letter case, selects
      // DefaultCryptoProvider. Any other name is treated as a provider to construct by name.
      if(providerClassName == null || providerClassName.length() == 0 || StringUtil.equalsIgnoreCase(providerClassName, "/n software Default Crypto Provider"))
        defaultProvider = new DefaultCryptoProvider();
      else
        try
        {
          defaultProvider = new NamedCryptoProvider(providerClassName);
        }
        catch(Exception ex)
        {
          throw new CryptoException(ex, 202, "Could not set default crypto provider: " + CryptoException.messageOf(ex));
        }
    }
  }

  public static CryptoProvider getProvider() {
    return defaultProvider;
  }

  public static CryptoProvider createProvider(boolean allowProviderOverride) {
    return new DefaultCryptoProvider();
  }

  public abstract String getProviderName();

  /**
   * Every list element must be a String. A null item throws here, and the has* callers turn that
   * into false.
   */
  private boolean containsIgnoreCase(List list, String item)
  {
    for(int i = 0; i < list.size(); i++)
      if(((String)list.get(i)).toLowerCase().equals(item.toLowerCase()))
        return true;

    return false;
  }

  public abstract List listAsymmetricAlgorithms()
    throws CryptoException;

  public abstract List listHashAlgorithms()
    throws CryptoException;

  public abstract List listSymmetricAlgorithms()
    throws CryptoException;

  public abstract List listKeyDerivations()
    throws CryptoException;

  public abstract List listSymmetricCiphers()
    throws CryptoException;

  public abstract AsymmetricAlgorithm getAsymmetricAlgorithm(String name)
    throws CryptoException;

  public abstract HashAlgorithm getHashAlgorithm(String name)
    throws CryptoException;

  public abstract SymmetricAlgorithm getSymmetricAlgorithm(String name)
    throws CryptoException;

  public abstract SymmetricCipher getSymmetricCipher(String name)
    throws CryptoException;

  public abstract KeyDerivation getKeyDerivation(String name)
    throws CryptoException;

  public boolean hasAsymmetricAlgorithm(String name)
  {
    try
    {
      return containsIgnoreCase(listAsymmetricAlgorithms(), name);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasHashAlgorithm(String name)
  {
    try
    {
      return containsIgnoreCase(listHashAlgorithms(), name);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasSymmetricAlgorithm(String name)
  {
    try
    {
      return containsIgnoreCase(listSymmetricAlgorithms(), name);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasKeyDerivation(String name)
  {
    try
    {
      return containsIgnoreCase(listKeyDerivations(), name);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public boolean hasSymmetricCipher(String name)
  {
    try
    {
      return containsIgnoreCase(listSymmetricCiphers(), name);
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  /**
   * Set when the class loads, and setProvider only ever assigns non-null values, so getProvider
   * never returns null.
   */
  private static CryptoProvider defaultProvider = new DefaultCryptoProvider();

}
