/*
 * Builds a CacheSettings object in layers and writes it back out. Field initializers give the
 * defaults. parse then overlays values read from a ConfigSource, where alias names are checked
 * first. After that it overlays a comma-separated option list taken from the connection string.
 * extractCacheOptions finds that list in a CacheOptions property, either at top level or inside an
 * Other property, and falls back to the whole string. toString writes the settings in the same
 * comma-separated form that parse reads, and updateCacheOptions puts that text back into a
 * connection string; the static alias table is shared by all instances and filled on first lookup.
 */
package PrilaTix;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class handles values that can be parsed from within the CacheOptions portion from a connection string.
 */
public class CacheSettings
{
  /**
   * The "Store..." spellings are not read directly; initAliases maps them to the matching
   * "Stores..." names.
   */
  public static final String STORES_UPPER_CASE_IDENTIFIERS = "StoresUpperCaseIdentifiers";
  public static final String STORE_UPPER_CASE_IDENTIFIERS = "StoreUpperCaseIdentifiers";
  public static final String STORES_LOWER_CASE_IDENTIFIERS = "StoresLowerCaseIdentifiers";
  public static final String STORE_LOWER_CASE_IDENTIFIERS = "StoreLowerCaseIdentifiers";

  /**
   * These names serve as ConfigSource keys and as option-list keywords. Option-list matching
   * lowercases both sides, so the case a user types does not matter there.
   */
  private static final String USE_TEMP_TABLE = "UseTempTable";

  private static final String AUTO_TRUNCATE_STRINGS = "AutoTruncateStrings";
  private static final String CONTINUE_ON_ERROR = "ContinueOnError";
  private static final String AUTO_COMMIT = "AutoCommit";
  private static final String ALTER_SCHEMA = "AlterSchema";
  private static final String WITH_TRUNCATE = "WithTruncate";
  private static final String DROP_EXISTING = "DropExisting";
  private static final String COLUMN_NAME_INCLUDE_VOWELS = "ColumnNameIncludeVowels";
  private static final String COLUMN_NAME_MAX_SIZE = "ColumnNameMaxSize";
  private static final String REPLICATE_INTERVAL = "ReplicateInterval";
  /**
   * START_INTERVAL, TRUNCATE_TABLE_DATA, DROP_TABLE, ARCHIVE_MODE and START_INTERVAL_UNIT are used
   * only as alias names in initAliases.
   */
  private static final String START_INTERVAL = "StartInterval";
  private static final String TRUNCATE_TABLE_DATA = "TruncateTableData";
  private static final String DROP_TABLE = "DropTable";
  private static final String SKIP_DELETED = "SkipDeleted";
  private static final String ARCHIVE_MODE = "ArchiveMode";
  private static final String REPLICATE_INTERVAL_UNIT = "ReplicateIntervalUnit";
  private static final String START_INTERVAL_UNIT = "StartIntervalUnit";
  private static final String COMMAND_TIMEOUT = "CommandTimeout";
  private static final String TRANSACTION_SIZE = "TransactionSize";
  private static final String BATCH_SIZE = "BatchSize";
  private static final String ENFORCE_PRIMARY_KEYS = "EnforcePrimaryKeys";
  private static final String REPLACE_INVALID_DATES_WITH_NULL = "ReplaceInvalidDatesWithNull";
  private static final String BYTES_PER_CHARACTER = "BytesPerCharacter";
  private static final String CONVERT_DATE_TO_DATE_TIME = "ConvertDateToDateTime";

  /**
   * Separates entries in the option list, both when parse splits it and when toString builds and
   * trims it.
   */
  private static final String LIST_SEPARATOR = ",";
  /**
   * Maps a lowercased alias name to the canonical key constant it stands for. It is static, so all
   * lookups share it, and it is filled lazily by initAliases.
   */
  private static Hashtable<String, String> aliases = new Hashtable<String, String>();
  /**
   * Bits recorded in flags when the matching setter runs, whatever boolean it was given.
   */
  public static final int STORES_UPPER_CASE_SET = 0x0001;
  public static final int STORES_LOWER_CASE_SET = 0x0002;
  private static final int DEFAULT_FLAGS = 0;

  /**
   * These defaults stay in place when neither the ConfigSource nor the option list supplies a
   * value.
   */
  private boolean storesUpperCase = false;
  private boolean storesLowerCase = false;
  private boolean enforcePrimaryKeys = true;
  private boolean replaceInvalidDatesWithNull = false;
  private boolean autoCommit = false;
  private boolean skipDeleted = false;
  private boolean autoTruncateStrings = false;
  private boolean alterSchema = true;
  private boolean withTruncate = false;
  private boolean dropExisting = false;
  private boolean columnNameIncludeVowels = true;
  private boolean continueOnError = true;
  private boolean useTempTable = true;
  private boolean convertDateToDateTime = false;

  /**
   * -1 marks "not set": parseIntValue returns it for a missing, zero or unparseable value, and
   * toString omits this field, replicateInterval, transactionSize, batchSize and commandTimeout
   * when they equal -1.
   */
  private int columnNameMaxSize = -1;
  private int batchSize = 100;
  private int transactionSize = 50000;
  /**
   * Filled only from the ConfigSource's TransactionSize, falling back to 0; the option list never
   * changes it.
   */
  private int transactionSizeAlt = 0;
  private int commandTimeout = 300;

  private int replicateInterval = 180;
  private int bytesPerCharacter = 1;

  /**
   * Kept exactly as given; values from the option list arrive already lowercased.
   */
  private String replicateIntervalUnit = "days";

  /**
   * Holds the STORES_*_SET bits set by setStoresUpperCase and setStoresLowerCase.
   */
  private int flags = DEFAULT_FLAGS;

  /**
   * True if any bit of flag is set. With STORES_UPPER_CASE_SET it tells an explicitly set false
   * apart from the untouched default false.
   */
  public boolean hasFlag(int flag)
  {
    return (flags & flag) != 0;
  }

  public boolean isStoresUpperCase()
  {
    return storesUpperCase;
  }

  /**
   * Marks the value as explicitly set even when false. parse calls this setter for every non-null
   * ConfigSource, so the flag is set whenever one is given.
   */
  public void setStoresUpperCase(boolean storesUpperCase)
  {
    this.storesUpperCase = storesUpperCase;
    this.flags |= STORES_UPPER_CASE_SET;
  }

  public boolean isStoresLowerCase()
  {
    return storesLowerCase;
  }

  public void setStoresLowerCase(boolean storesLowerCase)
  {
    this.storesLowerCase = storesLowerCase;
    this.flags |= STORES_LOWER_CASE_SET;
  }

  public boolean isAlterSchema()
  {
    return alterSchema;
  }

  public void setAlterSchema(boolean alterSchema)
  {
    this.alterSchema = alterSchema;
  }

  public boolean isSkipDeleted()
  {
    return skipDeleted;
  }

  public void setSkipDeleted(boolean skipDeleted)
  {
    this.skipDeleted = skipDeleted;
  }

  public boolean isAutoCommit()
  {
    return autoCommit;
  }

  public void setAutoCommit(boolean autoCommit)
  {
    this.autoCommit = autoCommit;
  }

  public boolean isAutoTruncateStrings()
  {
    return autoTruncateStrings;
  }

  public void setAutoTruncateStrings(boolean autoTruncateStrings)
  {
    this.autoTruncateStrings = autoTruncateStrings;
  }

  public boolean isWithTruncate()
  {
    return this.withTruncate;
  }

  public void setWithTruncate(boolean withTruncate)
  {
    this.withTruncate = withTruncate;
  }

  public void setDropExisting(boolean dropExisting)
  {
    this.dropExisting = dropExisting;
  }

  public boolean isDropExisting()
  {
    return this.dropExisting;
  }

  public void setColumnNameIncludeVowels(boolean columnNameIncludeVowels)
  {
    this.columnNameIncludeVowels = columnNameIncludeVowels;
  }

  public boolean isColumnNameIncludeVowels()
  {
    return this.columnNameIncludeVowels;
  }


  public void setColumnNameMaxSize(int columnNameMaxSize)
  {
    this.columnNameMaxSize = columnNameMaxSize;
  }

  public int getColumnNameMaxSize()
  {
    return this.columnNameMaxSize;
  }

  public void setBatchSize(int batchSize)
  {
    this.batchSize = batchSize;
  }

  public int getBatchSize()
  {
    return this.batchSize;
  }

  public void setTransactionSize(int transactionSize)
  {
    this.transactionSize = transactionSize;
  }

  public int getTransactionSize()
  {
    return this.transactionSize;
  }

  public boolean isReplaceInvalidDatesWithNull()
  {
    return replaceInvalidDatesWithNull;
  }

  public void setReplaceInvalidDatesWithNull(boolean replaceInvalidDatesWithNull)
  {
    this.replaceInvalidDatesWithNull = replaceInvalidDatesWithNull;
  }

  public boolean isEnforcePrimaryKeys()
  {
    return enforcePrimaryKeys;
  }

  public void setEnforcePrimaryKeys(boolean enforcePrimaryKeys)
  {
    this.enforcePrimaryKeys = enforcePrimaryKeys;
  }

  public void setContinueOnError(boolean continueOnError)
  {
    this.continueOnError = continueOnError;
  }

  public int getReplicateInterval()
  {
    return replicateInterval;
  }

  public void setReplicateInterval(int replicateInterval)
  {
    this.replicateInterval = replicateInterval;
  }

  public void setReplicateIntervalUnit(String replicateIntervalUnit)
  {
    this.replicateIntervalUnit = replicateIntervalUnit;
  }

  public String getReplicateIntervalUnit()
  {
    return replicateIntervalUnit;
  }

  public boolean isContinueOnError()
  {
    return continueOnError;
  }

  public void setUseTempTable(boolean useTempTable)
  {
    this.useTempTable = useTempTable;
  }

  public boolean isUseTempTable()
  {
    return useTempTable;
  }

  public int getTransactionSizeAlt()
  {
    return this.transactionSizeAlt;
  }

  public void setTransactionSizeAlt(int transactionSizeAlt)
  {
    this.transactionSizeAlt = transactionSizeAlt;
  }

  public int getCommandTimeout()
  {
    return commandTimeout;
  }

  public void setCommandTimeout(int commandTimeout)
  {
    this.commandTimeout = commandTimeout;
  }

  public int getBytesPerCharacter()
  {
    return bytesPerCharacter;
  }

  public void setBytesPerCharacter(int bytesPerCharacter)
  {
    this.bytesPerCharacter = bytesPerCharacter;
  }

  public boolean isConvertDateToDateTime()
  {
    return convertDateToDateTime;
  }

  public void setConvertDateToDateTime(boolean convertDateToDateTime)
  {
    this.convertDateToDateTime = convertDateToDateTime;
  }

  /**
   * Order of precedence: option-list entries override ConfigSource values, which override field
   * defaults. With a null connection string and a null ConfigSource, the defaults are returned
   * unchanged.
   */
  public static CacheSettings parse(String connectionString, ConfigSource connSettings) throws SqlException
  {
    String s;
    CacheSettings settings = new CacheSettings();

    // get the default as set from settings, if any
    if (connectionString == null && connSettings != null)
    {
      // With no connection string passed in, the ConfigSource's own ConnectionString entry, if
      // any, is used to look for CacheOptions.
      connectionString = getSetting(connSettings, "ConnectionString");
    }

    // Returns null only when the connection string is null; otherwise it returns the CacheOptions
    // text or the whole string.
    String options = extractCacheOptions(connectionString);

    // get the defaults from settings
    if (connSettings != null)
    {
      // Each line passes the field's current value as the fallback, so a setting the ConfigSource
      // lacks leaves the initializer default in place.
      settings.setContinueOnError(StringUtil.toBoolean(getSetting(connSettings, CONTINUE_ON_ERROR), settings.isContinueOnError()));
      settings.setAutoTruncateStrings(StringUtil.toBoolean(getSetting(connSettings, AUTO_TRUNCATE_STRINGS), settings.isAutoTruncateStrings()));
      settings.setAutoCommit(StringUtil.toBoolean(getSetting(connSettings, AUTO_COMMIT), settings.isAutoCommit()));
      settings.setDropExisting(StringUtil.toBoolean(getSetting(connSettings, DROP_EXISTING), settings.isDropExisting()));
      settings.setSkipDeleted(StringUtil.toBoolean(getSetting(connSettings, SKIP_DELETED), settings.isSkipDeleted()));
      settings.setColumnNameIncludeVowels(StringUtil.toBoolean(getSetting(connSettings, COLUMN_NAME_INCLUDE_VOWELS), settings.isColumnNameIncludeVowels()));
      settings.setColumnNameMaxSize(StringUtil.toInt(getSetting(connSettings, COLUMN_NAME_MAX_SIZE), settings.getColumnNameMaxSize()));

      settings.setWithTruncate(StringUtil.toBoolean(getSetting(connSettings, WITH_TRUNCATE), settings.isWithTruncate()));

     //stores upper case default settings
      settings.setStoresUpperCase(StringUtil.toBoolean(getSetting(connSettings, STORES_UPPER_CASE_IDENTIFIERS), settings.isStoresUpperCase()));
      settings.setStoresLowerCase(StringUtil.toBoolean(getSetting(connSettings, STORES_LOWER_CASE_IDENTIFIERS), settings.isStoresLowerCase()));

      settings.setEnforcePrimaryKeys(StringUtil.toBoolean(getSetting(connSettings, ENFORCE_PRIMARY_KEYS), settings.enforcePrimaryKeys));
      settings.setReplaceInvalidDatesWithNull(StringUtil.toBoolean(getSetting(connSettings, REPLACE_INVALID_DATES_WITH_NULL), settings.isReplaceInvalidDatesWithNull()));

      settings.setCommandTimeout(StringUtil.toInt(getSetting(connSettings, COMMAND_TIMEOUT), settings.getCommandTimeout()));

      // Both fields read the same TransactionSize setting: transactionSizeAlt falls back to 0 and
      // transactionSize to 50000.
      settings.setTransactionSizeAlt(StringUtil.toInt(getSetting(connSettings, TRANSACTION_SIZE), settings.getTransactionSizeAlt()));
      settings.setTransactionSize(StringUtil.toInt(getSetting(connSettings, TRANSACTION_SIZE), settings.getTransactionSize()));
      settings.setBatchSize(StringUtil.toInt(getSetting(connSettings, BATCH_SIZE), settings.getBatchSize()));

      settings.setAlterSchema(StringUtil.toBoolean(getSetting(connSettings, ALTER_SCHEMA), settings.isAlterSchema()));
      settings.setUseTempTable(StringUtil.toBoolean(getSetting(connSettings, USE_TEMP_TABLE), settings.isUseTempTable()));

      settings.setReplicateInterval(StringUtil.toInt(getSetting(connSettings, REPLICATE_INTERVAL), settings.getReplicateInterval()));
      // valueOrDefault keeps "days" when no unit is configured.
      settings.setReplicateIntervalUnit(StringUtil.valueOrDefault(getSetting(connSettings, REPLICATE_INTERVAL_UNIT), settings.getReplicateIntervalUnit()));

      settings.setBytesPerCharacter(StringUtil.toInt(getSetting(connSettings, BYTES_PER_CHARACTER), settings.getBytesPerCharacter()));

      settings.setConvertDateToDateTime(StringUtil.toBoolean(getSetting(connSettings, CONVERT_DATE_TO_DATE_TIME), settings.isConvertDateToDateTime()));
    }

    if (options != null && !options.equals("") && options.length() > 0)
    {
      // remove internal whitespace
      s = StringUtil.replaceAll(options, "\\s+", "");

      // This is a plain comma split, so a value cannot contain a comma. An empty entry, such as
      // one produced by ",,", matches no key.
      String[] values = s.split(LIST_SEPARATOR);

      // load up boolean fields
      for (String pair : values)
      {
        // Lowercasing makes key matching case-insensitive, but it also lowercases values: a unit
        // given as "Hours" is stored as "hours".
        String pairLC = pair.toLowerCase();

        // Only the first branch that matches runs. Branches called with false need the bare
        // keyword and can only set true, so "AutoCommit=False" matches no branch and leaves the
        // earlier value.
        if (matchesKey(pairLC, AUTO_COMMIT,  false))
        {
          settings.setAutoCommit(true);
        }
        else if (matchesKey(pairLC, AUTO_TRUNCATE_STRINGS, false))
        {
          settings.setAutoTruncateStrings(true);
        }
        else if (matchesKey(pairLC, ALTER_SCHEMA, true))
        {
          settings.setAlterSchema(parseBooleanValue(pairLC));
        }
        else if (matchesKey(pairLC, DROP_EXISTING, false))
        {
          settings.setDropExisting(true);
        }
        else if (matchesKey(pairLC, SKIP_DELETED, false))
        {
          settings.setSkipDeleted(true);
        }

        else if (matchesKey(pairLC, WITH_TRUNCATE, false))
        {
          settings.setWithTruncate(true);
        }
        else if (matchesKey(pairLC, DROP_EXISTING, false))
        {
          settings.setDropExisting(true);
        }
        else if (matchesKey(pairLC, ENFORCE_PRIMARY_KEYS, true))
        {
          settings.setEnforcePrimaryKeys(parseBooleanValue(pairLC));
        }
        else if (matchesKey(pairLC, BATCH_SIZE, true))
        {
          settings.setBatchSize(parseIntValue(pairLC));
        }
        else if (matchesKey(pairLC, COLUMN_NAME_MAX_SIZE, true))
        {
          settings.setColumnNameMaxSize(parseIntValue(pairLC));
        }
        else if (matchesKey(pairLC, TRANSACTION_SIZE, true))
        {
          settings.setTransactionSize(parseIntValue(pairLC));
        }
        else if (matchesKey(pairLC, COLUMN_NAME_INCLUDE_VOWELS, true))
        {
          settings.setColumnNameIncludeVowels(parseBooleanValue(pairLC));
        }
        else if (matchesKey(pairLC, COMMAND_TIMEOUT, true))
        {
          settings.setCommandTimeout(parseIntValue(pairLC));
        }
        else if (matchesKey(pairLC, BYTES_PER_CHARACTER, true))
        {
          settings.setBytesPerCharacter(parseIntValue(pairLC));
        }
        else if (matchesKey(pairLC, REPLACE_INVALID_DATES_WITH_NULL, false))
        {
          settings.setReplaceInvalidDatesWithNull(true);
        }
        else if (matchesKey(pairLC, STORES_UPPER_CASE_IDENTIFIERS, false))
        {
          settings.setStoresUpperCase(true);
        }
        else if (matchesKey(pairLC, STORES_LOWER_CASE_IDENTIFIERS, false))
        {
          settings.setStoresLowerCase(true);
        }
        else if (matchesKey(pairLC, CONTINUE_ON_ERROR, true))
        {
          settings.setContinueOnError(parseBooleanValue(pairLC));
        }
        else if (matchesKey(pairLC, REPLICATE_INTERVAL+"=", true))
        {
          settings.setReplicateInterval(parseIntValue(pairLC));
        }
        else if (matchesKey(pairLC, REPLICATE_INTERVAL_UNIT, true))
        {
          settings.setReplicateIntervalUnit(parseStringValue(pairLC));
        }
        else if (matchesKey(pairLC, "temp", true) || matchesKey(pairLC, "temporary", true) || matchesKey(pairLC, USE_TEMP_TABLE, true))
        {
          settings.setUseTempTable(parseBooleanValue(pairLC));
        }
        else if (matchesKey(pairLC, CONVERT_DATE_TO_DATE_TIME, false))
        {
          settings.setConvertDateToDateTime(true);
        }
      }
    }
    return settings;
  }


  /**
   * Alias names take priority over the canonical key. For SkipDeleted the loop finds
   * "archivemode", whose target is SkipDeleted, and reads that entry; if the result is null or
   * empty it reads "SkipDeleted" itself. The loop stops at the first non-null value, and keys with
   * no alias go straight to config.get(key).
   */
  private static String getSetting(ConfigSource config, String key) throws SqlException
  {
    String value = null;
    initAliases();
    Enumeration e = aliases.keys();
    while (e.hasMoreElements() && value == null)
    {
      String k = (String)e.nextElement();
      if (aliases.containsKey(k.toLowerCase()) && aliases.get(k).toLowerCase().equals(key.toLowerCase()))
          value = config.get(k.toLowerCase());
    }
    if (value == null || value.equals("")) value = config.get(key);
    return value;
  }

  private static void initAliases()
  {
    // Filled only while the table is empty, so repeated calls do not reinsert entries.
    if (aliases.size() == 0)
    {
      aliases.put(ARCHIVE_MODE.toLowerCase(), SKIP_DELETED);
      aliases.put(START_INTERVAL.toLowerCase(), REPLICATE_INTERVAL);
      aliases.put(START_INTERVAL_UNIT.toLowerCase(), REPLICATE_INTERVAL_UNIT);
      aliases.put(START_INTERVAL_UNIT.toLowerCase(), REPLICATE_INTERVAL_UNIT);
      aliases.put(STORE_UPPER_CASE_IDENTIFIERS.toLowerCase(), STORES_UPPER_CASE_IDENTIFIERS);
      aliases.put(STORE_LOWER_CASE_IDENTIFIERS.toLowerCase(), STORES_LOWER_CASE_IDENTIFIERS);
      aliases.put(TRUNCATE_TABLE_DATA.toLowerCase(), WITH_TRUNCATE);
      aliases.put(DROP_TABLE.toLowerCase(), DROP_EXISTING);
    }
  }

  /**
   * Looks up the whole string, so only a bare alias is translated: "droptable" becomes
   * "DropExisting", while "startinterval=5" is not a table key and comes back unchanged.
   */
  private static String mapKey(String key)
  {
    String nkey = key;
    initAliases();
    if (aliases.containsKey(key.toLowerCase()))
    {
      nkey = aliases.get(key.toLowerCase());
    }
    return nkey;
  }

  private static boolean matchesKey(String pair, String key, boolean startsWith)
  {
    // Compares the alias-mapped entry with the key, both lowercased, either for equality or as a
    // prefix.
    return startsWith ? mapKey(pair).toLowerCase().startsWith(key.toLowerCase()) : mapKey(pair).toLowerCase().equals(key.toLowerCase());
  }

  private static int parseIntValue(String prop)
  {
    String[] parts = prop.split("=");
    int iVal = -1;
    // use default -1 since that will give us a "flag" for default
    if (parts.length == 1) return iVal;
    try
    {
      iVal = StringUtil.parseInt(parts[1]);
    }
    catch (SqlException e)
  {
      // these should be flagged as default
      iVal = -1;
    }
    // A zero value is turned into -1, so it counts as unset like a missing value.
    if (iVal == 0) iVal  = -1;
    return iVal;
  }

  /**
   * A bare keyword means true. Otherwise the text after "=" goes to StringUtil.toBoolean with
   * false as the fallback, and a SqlException also gives false.
   */
  private static boolean parseBooleanValue(String prop)
  {
    String[] parts = prop.split("=");
    // if there is no value, true is implied
    boolean iVal = true;
    if (parts.length == 1) return iVal;
    try
    {
      iVal = StringUtil.toBoolean(parts[1], false);
    }
    catch (SqlException e)
  {
      // these should be flagged as default
      iVal = false;
    }
    return iVal;
  }

  /**
   * "replicateintervalunit=hours" gives "hours". Only the text between the first and second "=" is
   * kept, and a missing value gives "".
   */
  private static String parseStringValue(String prop)
  {
    String[] parts = prop.split("=");
    // if there is no value, an empty string is implied
    String sVal = "";
    if (parts.length == 1) return sVal;
    sVal = parts[1];
    return sVal;
  }

  /**
   * Looks for a cacheoptions property at top level, then inside a nested other property; a nested
   * value replaces the top-level one.
   */
  public static String extractCacheOptions(String connstring)
  {
    String options = null;
    try
    {
      if (connstring != null)
      {
        Hashtable hashtable = Tracer.parseProperties(connstring);
        if (hashtable.containsKey("cacheoptions"))
          {
            options = (String)hashtable.get("cacheoptions");
          }

        if (hashtable.containsKey("other"))
        {
          hashtable = Tracer.parseProperties((String)hashtable.get("other"));
          if (hashtable.containsKey("cacheoptions"))
          {
            options = (String)hashtable.get("cacheoptions");
          }
        }
      }
    }
    catch (Exception e)
    {
      // ignore
    }
    finally
    {
      // Falls back to the whole input, so a bare list such as "BatchSize=200,AutoCommit" can be
      // passed directly; a null input gives null.
      if (options == null) options = connstring;
    }

    return options;
  }

  @Override
  public String toString()
  {
    // Writes the settings in the form parse reads back. With all defaults it yields
    // "UseTempTable,ColumnNameIncludeVowels,EnforcePrimaryKeys,AlterSchema,BytesPerCharacter=1,ContinueOnError,ReplicateInterval=180,ReplicateIntervalUnit=days,TransactionSize=50000,BatchSize=100,CommandTimeout=300".
    StringBuilder sb = new StringBuilder();
    // Fields whose default is true are written as the bare name when true and with "=False" when
    // false, because parse reads a bare keyword as true.
    sb.append(USE_TEMP_TABLE).append(useTempTable ? "" : "=False").append(",");
    sb.append(COLUMN_NAME_INCLUDE_VOWELS).append(columnNameIncludeVowels ? "" : "=False").append(",");
    sb.append(ENFORCE_PRIMARY_KEYS).append(enforcePrimaryKeys ? "" : "=False").append(",");
    sb.append(ALTER_SCHEMA).append(alterSchema ? "" : "=False").append(",");
    sb.append(BYTES_PER_CHARACTER).append("=").append(bytesPerCharacter).append(",");

    // Set-only flags are written only when true, because parse sets them on a bare keyword and has
    // no form that reads false.
    if (skipDeleted) sb.append(SKIP_DELETED).append(",");
    if (autoTruncateStrings) sb.append(AUTO_TRUNCATE_STRINGS).append(",");
    if (autoCommit) sb.append(AUTO_COMMIT).append(",");
    if (withTruncate) sb.append(WITH_TRUNCATE).append(",");
    sb.append(CONTINUE_ON_ERROR).append(continueOnError ? "" : "=False").append(",");
    if (replaceInvalidDatesWithNull) sb.append(REPLACE_INVALID_DATES_WITH_NULL).append(",");
    if (dropExisting) sb.append(DROP_EXISTING).append(",");
    if (storesUpperCase) sb.append(STORES_UPPER_CASE_IDENTIFIERS).append(",");
    if (storesLowerCase) sb.append(STORES_LOWER_CASE_IDENTIFIERS).append(",");

    // Fields holding -1 are left out, so they stay unset when the text is parsed again.
    if (columnNameMaxSize != -1) sb.append(COLUMN_NAME_MAX_SIZE).append("=").append(columnNameMaxSize).append(",");
    if (replicateInterval != -1) sb.append(REPLICATE_INTERVAL).append("=").append(replicateInterval).append(",");
    if (!StringUtil.isEmpty(replicateIntervalUnit))sb.append(REPLICATE_INTERVAL_UNIT).append("=").append(replicateIntervalUnit).append(",");

    if (transactionSize != -1) sb.append(TRANSACTION_SIZE).append("=").append(transactionSize).append(",");
    if (batchSize != -1) sb.append(BATCH_SIZE).append("=").append(batchSize).append(",");
    if (commandTimeout != -1) sb.append(COMMAND_TIMEOUT).append("=").append(commandTimeout).append(",");
    if (convertDateToDateTime) sb.append(CONVERT_DATE_TO_DATE_TIME).append(",");

    // trim trailing comma
    if (sb.toString().endsWith(LIST_SEPARATOR))
    {
      sb.delete(sb.length()-1, sb.length());
    }
    return sb.toString();
  }

  /**
   * If a top-level CacheOptions exists, it is replaced in place. Otherwise, if Other exists, every
   * cacheoptions entry is stripped from Other and a quoted CacheOptions is appended. If neither
   * exists, the string is returned unchanged.
   */
  public static String updateCacheOptions(String connString, CacheSettings settings)
  {
    String modifiedConnString = connString;
    try
    {
      Hashtable hashtable = Tracer.parseProperties(connString);

      // just replace it
      if (hashtable.containsKey("cacheoptions"))
      {
        modifiedConnString = ConnectionStringBuilder.setProperty(connString, "CacheOptions", settings.toString());
      }
      else if (hashtable.containsKey("other"))
      {
        StringBuilder sb = new StringBuilder();
        String[] parms = StringUtil.split((String)hashtable.get("other"), true, ";");
        // remove whatever we find for cacheoptions keyword, adding other key-value pairs
        String separator = "";
        for (String parm : parms)
        {
          String[] kvp = StringUtil.splitOnce(parm, "=");
          // Compares keys in lowercase and keeps every other pair, joining them again with ";".
          if (!kvp[0].toLowerCase().equals("cacheoptions"))
          {
            if (sb.length() != 0) sb.append(";");
            sb.append(parm);
          }
        }

        modifiedConnString = ConnectionStringBuilder.setProperty(connString, "Other", sb.toString());
        // Adds a ";" only when the string does not already end with one, then appends the settings
        // in double quotes.
        modifiedConnString = modifiedConnString + (modifiedConnString.endsWith(";") ? "" : ";") + "CacheOptions=\"" + settings.toString() + "\"";

      }
    }
    catch (Exception e)
    {
      throw e;
    }
    return modifiedConnString;
  }

  private boolean persistent = true;
  private boolean readFromCache = false;
  private boolean writeToCache = false;
  private boolean alwaysFull = false;
  private boolean neverFull = false;

  public void setPersistent(boolean persistent)
  {
    this.persistent = persistent;
  }

  public boolean isPersistent()
  {
    return this.persistent;
  }

  public boolean isReadFromCache()
  {
    return this.readFromCache;
  }

  public boolean isWriteToCache()
  {
    return this.writeToCache;
  }

  public boolean isAlwaysFull()
  {
    return this.alwaysFull;
  }

  public boolean isNeverFull()
  {
    return this.neverFull;
  }
}
