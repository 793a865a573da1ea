package PrilaTix;

import java.util.Locale;

/**
 * Represents a typed value.
 */
public class TypedValue implements ValueSource
{
  /**
   * One shared instance. Its value is the string "NULL", so asString returns "NULL", not strNull.
   */
  private static TypedValue NULL_VALUE = new TypedValue(SqlKind.NULL, "NULL");

  protected int sqlType;
  
  protected SqlKind valueType;

  protected Object value;
  
  protected Locale locale;

  private DateFormatter cachedFormatter;

  private String[] parts = null;

  /**
   * Constructs a typed value given a type and corresponding string form.
   * @param valueType the value type
   * @param strValue the string value
   */
  public TypedValue(SqlKind valueType, String strValue)
  {
    this(valueType, strValue, null);
  }

  /**
   * Constructs a typed value given a type and corresponding string form.
   * @param valueType the value type
   * @param strValue the string value
   * @param locale the locale to parse the value
   */
  public TypedValue(SqlKind valueType, String strValue, Locale locale)
  {
    this.valueType = valueType;
    
    // The string is stored unparsed. Every kind other than NUMBER and BOOLEAN, including DATETIME,
    // gets VARCHAR.
    if (valueType == SqlKind.NUMBER)
      this.sqlType = java.sql.Types.DOUBLE;
    else if (valueType == SqlKind.BOOLEAN)
      this.sqlType = java.sql.Types.BOOLEAN;
    else
      this.sqlType = java.sql.Types.VARCHAR;

    this.value = strValue;
    this.locale = locale;
  }

  /**
   * Constructs a typed value directly, given the native value and corresponding type.
   * @param sqlType the SQL type
   * @param value the value
   * @param pathParts the parts
   */
  public TypedValue(int sqlType, Object value, String[] pathParts)
  {
    this.sqlType = sqlType;
    // A null value yields SqlKind.NULL regardless of sqlType.
    this.valueType = typeOf(sqlType, value);
    this.value = value;
    this.parts = pathParts;
  }

  /**
   * Used only by clone, which fills every field through copyFrom.
   */
  private TypedValue()
  {
  }

  /**
   * Returns the SQL type for the value.
   * @return the SQL type as an <i>int</i>.
   */
  public int getSqlType()
  {
    return this.sqlType;
  }

  /**
   * Returns the value's underlying data type.
   * @return the value's type
   */
  public SqlKind getValueType()
  {
    return this.valueType;
  }

  /**
   * Returns the locale.
   * @return the locale
   */
  public Locale getLocale()
  {
    return this.locale;
  }

  /**
   * Returns the native typed value object.
   * @return the native value as an <i>Object</i>
   */
  public Object getValue()
  {
    return this.value;
  }

  /**
   * Returns the value represented as a string.
   * @param strNull the string to return if the value is <b>null</b>
   * @return the represented string stored in this typed value. If the value is null, the <i>strNull</i> value 
   *         will be returned
   */
  public String asString(String strNull)
  {
    if (this.value != null)
    {
      // parts[0] serves as a format only when the value is a DateFormatter; other values use
      // toString.
      if (this.parts != null &&
          this.parts.length > 0 &&
          this.value instanceof DateFormatter)
      {
        return ((DateFormatter)this.value).format(this.parts[0]);
      }
      else
      {
        return this.value.toString();
      }
    }
    else
    {
      return strNull;
    }
  }

  /**
   * Returns the value represented as a string.
   * @param strNull the string to return if the value is <b>null</b> or not a string
   * @return the represented string stored in this typed value, or the <i>strNull</i> value
   * @throws Exception If a format exception occurs
   */
  public String asStringWithFlag(String strNull, boolean gmt)
    throws Exception
  {
    // A non-null value that is neither a DateFormatter nor a String, such as an Integer, yields
    // strNull.
    if (this.value != null)
    {
      if (this.parts != null &&
          this.parts.length > 0 &&
          this.value instanceof DateFormatter)
      {
        return ((DateFormatter)this.value).format(this.parts[0], gmt);
      }
      else if (this.value instanceof String)
      {
        if (this.parts != null && this.parts.length > 0)
          return DateFormatter.parse((String)this.value).format(this.parts[0], gmt);
        else
          return (String)this.value;
      }
    }

    return strNull;
  }

  /**
   * Returns the value parsed as a date; the result is cached.
   * @param defDate the object to return if the string value is null or empty
   * @return the parsed value, or <i>defDate</i>
   * @throws Exception If a format exception occurs
   */
  public DateFormatter asDate(DateFormatter defDate)
    throws Exception
  {
    // Only a non-empty value is cached; an empty one returns defDate on every call. The cache
    // stays valid because value and cache are set only by the constructors and copyFrom.
    if (this.cachedFormatter == null)
    {
      String str = this.asString(null);

      if (StringUtil.isEmpty(str))
      {
        return defDate;
      }
      else
      {
        this.cachedFormatter = DateFormatter.parse(str);
      }
    }

    return this.cachedFormatter;
  }

  /**
   * Returns the value as an integer.
   * @param defVal the default integer
   * @return the value as an integer
   * @throws Exception If error occurs
   */
  public int asInt(int defVal)
    throws Exception
  {
    // Numbers are read from the string form, using this value's locale.
    return StringUtil.parseInt(this.asString(null), defVal, this.locale);
  }

  /**
   * Returns the value as a double.
   * @param defVal the default number
   * @return the value as a double
   * @throws Exception If error occurs
   */
  public double asDouble(double defVal)
    throws Exception
  {
    return StringUtil.parseDouble(this.asString(null), defVal, this.locale);
  }

  /**
   * Returns the value as a float.
   * @param defVal the default number
   * @return the value as a float
   * @throws Exception If error occurs
   */
  public float asFloat(float defVal)
    throws Exception
  {
    return StringUtil.parseFloat(this.asString(null), defVal, this.locale);
  }

  /**
   * Returns the value as an object.
   * @param defVal the object to return if the value is <b>null</b>
   * @return the parsed value, the value parsed as a number if that fails, or <i>defVal</i>
   * @throws Exception If error occurs
   */
  public Object asObject(Object defVal)
    throws Exception
  {
    Object value = defVal;
    String str = this.asString(null);
    
    // A null string keeps defVal.
    if (str == null)
    {
    }
    else
    {
      try
      {
        value = StringUtil.parseValue(str);
      }
      catch (Exception e)
      {
        // The fallback default is 0.0, so an unparseable non-null string never yields defVal.
        value = StringUtil.parseDouble(str, 0.0, this.locale);
      }
    }

    return value;
  }

  /**
   * Returns the value as a boolean value.
   * @param defVal the default value
   * @return the value as a boolean
   * @throws Exception If error occurs
   */
  public boolean asBoolean(boolean defVal)
    throws Exception
  {
    return StringUtil.parseBoolean(this.asString(null), defVal);
  }

  /**
   * Returns a null value.
   * @return a null value
   */
  public static TypedValue nullValue()
  {
    return TypedValue.NULL_VALUE;
  }

  private static SqlKind typeOf(int sqlType, Object value)
  {
    SqlKind valueType = SqlKind.UNKNOWN;

    if (null == value)
    {
      valueType = SqlKind.NULL;
    }
    else
    {
      // Types not listed, such as CHAR, NUMERIC or REAL, map to UNKNOWN.
      switch (sqlType)
      {
        case java.sql.Types.NULL:
          valueType = SqlKind.NULL;
          break;

        case java.sql.Types.BIGINT:
        case java.sql.Types.TINYINT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.DOUBLE:
        case java.sql.Types.FLOAT:
          valueType = SqlKind.NUMBER;
          break;

        case java.sql.Types.VARCHAR:
          valueType = SqlKind.STRING;
          break;

        case java.sql.Types.BOOLEAN:
          valueType = SqlKind.BOOLEAN;
          break;

        case java.sql.Types.DATE:
        case java.sql.Types.TIMESTAMP:
        case java.sql.Types.TIME:
          valueType = SqlKind.DATETIME;
          break;

        default:
          valueType = SqlKind.UNKNOWN;
          break;
      }
    }

    return valueType;
  }

  /**
   * Copies the TypedValue.
   * @return the clone
   */
  @Override
  public Object clone()
  {
    TypedValue value = new TypedValue();
    value.copyFrom(this);
    return value;
  }

  /**
   * Copies the data.
   * @param source the source object
   */
  protected void copyFrom(TypedValue source)
  {
    this.sqlType = source.sqlType;
    this.valueType = source.valueType;
    this.value = source.value;
    // The cached formatter is rebuilt from its Date so clones do not share it. value and parts are
    // shared by reference.
    this.cachedFormatter = source.cachedFormatter == null ? null : new DateFormatter(source.cachedFormatter.toDate());
    this.parts = source.parts;
    this.locale = source.locale;
  }
}
