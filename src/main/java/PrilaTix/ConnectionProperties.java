/*
 * Holds the settings for one connection (server, port, proxy port, credentials) and keeps a
 * derived authorization header in step with the user and password. Every constructor starts from
 * empty strings, port 80 and proxy port 0. The argument constructors then pass each value through
 * its setter, so a null server becomes "" and the user and password go through
 * Base64Encoder.normalize. setUser and setPassword each rebuild the header. setAuthType clears all
 * credentials, so it must be called before them.
 */
package PrilaTix;

public class ConnectionProperties extends ConnectionBase
{

  public ConnectionProperties()
  {
    authHeader = "";
    password = "";
    port = 80;
    server = "";
    proxyPort = 0;
    user = "";
    authType = 0;
    autoDetectProxy = false;
  }

  public ConnectionProperties(String serverName, int portNumber)
  {
    this(serverName, portNumber, "", "", 0, false);
  }

  public ConnectionProperties(String serverName, int portNumber, String username, String password)
  {
    this(serverName, portNumber, username, password, 0, false);
  }

  public ConnectionProperties(String serverName, int portNumber, String username, String password, int proxyPort,
                              boolean autoDetectProxy)
  {
    authHeader = "";
    this.password = "";
    port = 80;
    server = "";
    this.proxyPort = 0;
    user = "";
    authType = 0;
    this.autoDetectProxy = false;
    // setPassword runs while user is still empty, so the header stays empty until setUser rebuilds
    // it with both values.
    setServer(serverName);
    setPassword(password);
    setPort(portNumber);
    setProxyPort(proxyPort);
    setUser(username);
    // Passing true raises CryptoException 702, so only false gets through the six-argument
    // constructor.
    setAutoDetectProxy(autoDetectProxy);
  }

  public int getAuthType()
  {
    return authType;
  }

  public String getAuthHeader()
  {
    return authHeader;
  }

  public String getPassword()
  {
    return password;
  }

  public int getPort()
  {
    return port;
  }

  public String getServer()
  {
    return server;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  public String getUser()
  {
    return user;
  }

  public boolean isAutoDetectProxy()
  {
    return autoDetectProxy;
  }

  /**
   * Wipes user, password and header, so credentials set before this call are lost and must be set
   * again afterwards.
   */
  public void setAuthType(int authType)
  {
    this.authType = authType;
    authHeader = "";
    password = "";
    user = "";
  }

  /**
   * Stores the header as given and switches to type 2. updateAuthHeader builds nothing for type 2,
   * but it still blanks this header whenever the user or password is empty.
   */
  public void setAuthHeader(String authHeader)
  {
    this.authHeader = authHeader == null ? "" : authHeader;
    authType = 2;
  }

  public void setPassword(String password)
  {
    this.password = Base64Encoder.normalize(password);
    updateAuthHeader();
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public void setServer(String server)
  {
    this.server = server != null ? server : "";
  }

  public void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }

  public void setUser(String user)
  {
    this.user = Base64Encoder.normalize(user);
    updateAuthHeader();
  }

  public void setAutoDetectProxy(boolean autoDetectProxy)
  {
    // Always rejected: only false is ever stored.
    if(autoDetectProxy)
      throw new CryptoException(702, "Automatic proxy detection functionality is not available in " + getComponentName() + ".");
    this.autoDetectProxy = autoDetectProxy;
  }

  private void updateAuthHeader()
  {
    // A header is built only when both parts are non-empty. For type 0, user "bob" and password
    // "pw" give "Basic " followed by the encoded "bob:pw". Every other type leaves the header as
    // it was.
    if(user.length() == 0 || password.length() == 0)
      { authHeader = ""; return; }
    switch(authType)
    {
    case 0:
      authHeader = "Basic " + Base64Encoder.encode(1, user + ":" + password);
      break;
    }
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  public static final int AUTH_SCHEME_0 = 0;
  public static final int AUTH_SCHEME_1 = 1;
  public static final int AUTH_SCHEME_2 = 2;
  public static final int AUTH_SCHEME_3 = 3;
  public static final int AUTH_SCHEME_4 = 4;
  public static final int AUTH_SCHEME_5 = 5;
  public static final int AUTH_SCHEME_6 = 6;
  /**
   * Public, so callers can read or overwrite the header directly without going through
   * setAuthHeader.
   */
  public String authHeader;
  private String password;
  private int port;
  private String server;
  private int proxyPort;
  private String user;
  private int authType;
  private boolean autoDetectProxy;
}
