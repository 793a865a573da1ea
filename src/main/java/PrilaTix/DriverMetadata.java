/*
 * Supplies static driver metadata. It holds the table of connection properties with descriptions,
 * types, value lists and defaults, a lookup of reserved keywords, and the list of supported filter
 * operators. The keyword lookup and the operator array are built lazily on first call and cached
 * in static fields. After that, every caller shares the same instances.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class DriverMetadata {
  private static String[] OPERATORS;
  private static Hashtable<String, Boolean> RESERVED_KEYWORDS;

  public static PropertyTable getConnectionProperties() {
    // Each property is exactly seven consecutive strings: name, description, type, comma-separated
    // allowed values, default, category, and a true/false flag. The entries are listed in
    // alphabetical order of name. A new property needs a block of exactly seven adds, because one
    // missing or extra slot would shift every later entry into the wrong fields.
    List<String> info = new ArrayList<String>();

    info.add("Auto Cache");
    info.add("Persists the results of SELECT queries, allowing real-time reporting while online and use while offline.");
    info.add("Boolean");
    // The allowed-values slot is empty here, as it is for every entry except Firewall Type, Proxy
    // Auth Scheme and Proxy SSL Type.
    info.add("");
    // Defaults are stored as text even for Boolean and numeric properties, for example false here
    // and 100 for Pagesize.
    info.add("false");
    info.add("Caching");
    info.add("false");

    info.add("Cache Connection");
    info.add("The connection string for the cache database.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Caching");
    info.add("false");

    info.add("Cache Driver");
    info.add("The database driver to be used to cache data.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Caching");
    info.add("false");

    info.add("Cache Location");
    info.add("Specifies the path to the cache when caching to a file.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Caching");
    info.add("false");

    info.add("Cache Metadata");
    info.add("Whether or not to cache the table metadata to a file store.");
    info.add("Boolean");
    info.add("");
    info.add("false");
    info.add("Caching");
    info.add("false");

    info.add("Connect On Open");
    info.add("Species whether to connect to the JIRA when the connection is opened.");
    info.add("Boolean");
    info.add("");
    info.add("false");
    // The category slot may be empty. This is the case for Connect On Open, Other, Pseudo Columns,
    // RTK, SSL Server Cert, Support Enhanced SQL and Timeout.
    info.add("");
    info.add("false");

    info.add("Firewall Password");
    info.add("A password used to authenticate to a proxy-based firewall.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Firewall");
    info.add("false");

    info.add("Firewall Port");
    info.add("The TCP port for a proxy-based firewall.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Firewall");
    info.add("false");

    info.add("Firewall Server");
    info.add("The name or IP address of a proxy-based firewall.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Firewall");
    info.add("false");

    info.add("Firewall Type");
    info.add("The protocol used by a proxy-based firewall.");
    info.add("String");
    // The allowed values are one comma-separated string, NONE,TUNNEL,SOCKS4,SOCKS5. The next slot
    // picks NONE from them as the default.
    info.add("NONE,TUNNEL,SOCKS4,SOCKS5");
    info.add("NONE");
    info.add("Firewall");
    info.add("false");

    info.add("Firewall User");
    info.add("The user name to use to authenticate with a proxy-based firewall.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Firewall");
    info.add("false");

    info.add("Include Custom Fields");
    info.add("Set whether to include custom fields in queries to the Issues table.  When off, performance will be higher, but the custom fields of Issues cannot be retrieved or modified.");
    info.add("Boolean");
    info.add("");
    info.add("false");
    info.add("Other");
    info.add("false");

    info.add("Location");
    info.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Schema");
    info.add("false");

    info.add("Logfile");
    info.add("A path to the log file.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Logging");
    info.add("false");

    info.add("Max Log File Size");
    info.add("A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Logging");
    info.add("false");

    info.add("Offline");
    info.add("Use offline mode to get the data from the cache instead of the live source.");
    info.add("Boolean");
    info.add("");
    info.add("false");
    info.add("Caching");
    info.add("false");

    info.add("Other");
    info.add("The other parameters necessary to connect to a data source, such as username and password, when applicable.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("");
    info.add("false");

    info.add("Pagesize");
    info.add("Specifies how many issues the driver will retrieve for each request. Applicable only for the Issues, Attachments, Worklogs, Comments, IssueSubtasks, IssueChangelogs, IssueTransitions tables. The max value is 1000.");
    info.add("String");
    info.add("");
    info.add("100");
    info.add("Other");
    info.add("false");

    info.add("Password");
    info.add("Password of the currently authenticated user.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Authentication");
    // The seventh slot is true only for Password, Url and User. It is false for all other entries.
    info.add("true");

    info.add("Proxy Auth Scheme");
    info.add("The authentication type to use to authenticate to the ProxyServer proxy.");
    info.add("String");
    info.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
    info.add("BASIC");
    info.add("Proxy");
    info.add("false");

    info.add("Proxy Auto Detect");
    info.add("This indicates whether to use the system proxy settings or not. Set ProxyAutoDetect to FALSE to use custom proxy settings. This  takes precedence over other proxy settings.");
    info.add("Boolean");
    info.add("");
    info.add("True");
    info.add("Proxy");
    info.add("false");

    info.add("Proxy Password");
    info.add("A password to be used to authenticate to the ProxyServer proxy.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Proxy");
    info.add("false");

    info.add("Proxy Port");
    info.add("The TCP port the ProxyServer proxy is running on.");
    info.add("String");
    info.add("");
    info.add("80");
    info.add("Proxy");
    info.add("false");

    info.add("Proxy Server");
    info.add("The hostname or IP address of a proxy to route HTTP traffic through.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Proxy");
    info.add("false");

    info.add("Proxy SSL Type");
    info.add("The SSL type to use when connecting to the ProxyServer proxy.");
    info.add("String");
    info.add("AUTO,ALWAYS,NEVER,TUNNEL");
    info.add("AUTO");
    info.add("Proxy");
    info.add("false");

    info.add("Proxy User");
    info.add("A user name to be used to authenticate to the ProxyServer proxy.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Proxy");
    info.add("false");

    info.add("Pseudo Columns");
    info.add("Indicates whether or not to include pseudo columns as columns to the table.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("");
    info.add("false");

    info.add("Query Cache");
    info.add("The time duration, in seconds, for which data is cached in memory and reused.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Caching");
    info.add("false");

    info.add("RTK");
    info.add("The runtime key used for licensing.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("");
    info.add("false");

    info.add("SSL Server Cert");
    info.add("The certificate to be accepted from the server when connecting using TLS/SSL.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("");
    info.add("false");

    info.add("Support Enhanced SQL");
    info.add("If set to true, the provider will cache the entire table in memory and issue the current query against the memory cache. Allows queries with aggregate functions that are otherwise unsupported. The entire memory cache is discarded after the query is executed, unlike QueryCache.");
    info.add("Boolean");
    info.add("");
    info.add("true");
    info.add("");
    info.add("false");

    info.add("Tables");
    info.add("Comma-separated list of tables to be listed. For example: Tables=TableA,TableB,TableC.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Schema");
    info.add("false");

    info.add("Timeout");
    info.add("The value in seconds until the timeout error is thrown, canceling the operation.");
    info.add("String");
    info.add("");
    info.add("60");
    info.add("");
    info.add("false");

    info.add("Url");
    info.add("The URL for your JIRA REST API endpoint.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Authentication");
    info.add("true");

    info.add("User");
    info.add("Username of the currently authenticated user.");
    info.add("String");
    info.add("");
    info.add("");
    info.add("Authentication");
    info.add("true");

    info.add("Verbosity");
    info.add("The verbosity level that determines the amount of detail included in the log file.");
    info.add("String");
    info.add("");
    info.add("1");
    info.add("Logging");
    info.add("false");

    // With 36 properties of seven strings each, PropertyTable receives a flat array of 252 strings
    // in the order they were added. A new table is built on every call.
    return new PropertyTable(info.toArray(new String[info.size()]));
  }

  public static boolean isReservedKeyword(String name) {
    // Note: all names must be lowercase for comparison
    if (RESERVED_KEYWORDS == null) {
      RESERVED_KEYWORDS = new Hashtable<String, Boolean>();
      RESERVED_KEYWORDS.put("transactions", true);
      RESERVED_KEYWORDS.put("assignedid", true);
      RESERVED_KEYWORDS.put("select", true);
    }
    return RESERVED_KEYWORDS.containsKey(name.toLowerCase());
  }

  public static String[] getOperators() {
    // The list of eleven operators is built once. That includes the two-word NOT LIKE and the
    // inequality <>.
    if (OPERATORS == null) {
      List<String> info = new ArrayList<String>();
      info.add("=");
      info.add(">");
      info.add(">=");
      info.add("<");
      info.add("<=");
      info.add("AND");
      info.add("OR");
      info.add("LIKE");
      info.add("NOT LIKE");
      info.add("BETWEEN");
      info.add("<>");
      OPERATORS = info.toArray(new String[]{});
    }
    // The cached array itself is returned, not a copy. A caller that modifies an element changes
    // what every later caller sees.
    return OPERATORS;
  }

}
