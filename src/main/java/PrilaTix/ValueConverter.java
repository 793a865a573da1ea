package PrilaTix;

import java.math.BigDecimal;
import java.sql.Types;

/** Turns the text of a value into the Java value of a SQL type, and back. */
public class ValueConverter {
  private static final DateValue DATES = new DateValue(null);

  /** The value of the text as the SQL type (null for null); a text that is not of the type is an error. */
  public Object parse(String text, int sqlType, int precision) throws QueryException {
    if (text == null) {
      return null;
    }
    try {
      switch (sqlType) {
        case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
          return Integer.valueOf(new BigDecimal(text.trim()).intValueExact());
        case Types.BIGINT:
          return Long.valueOf(new BigDecimal(text.trim()).longValueExact());
        case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
          return Double.valueOf(text.trim());
        case Types.DECIMAL: case Types.NUMERIC:
          return new BigDecimal(text.trim());
        case Types.BOOLEAN: case Types.BIT:
          if (!text.trim().matches("(?i)true|false|1|0")) {
            throw new IllegalArgumentException(text);
          }
          return Boolean.valueOf(text.trim().equalsIgnoreCase("true") || text.trim().equals("1"));
        case Types.DATE: case Types.TIMESTAMP: case Types.TIME:
          return DATES.parse(text);
        default:
          return text;
      }
    } catch (RuntimeException | SqlException e) {
      throw new QueryException("ConversionException", "The value [{0}] cannot be converted to the SQL type {1}.", text, sqlType);
    }
  }

  /** As parse; a date without an offset is the same wall-clock time in every time zone. */
  public Object parseWithTimeZone(String text, int sqlType, int precision, boolean toGmt) throws QueryException {
    return parse(text, sqlType, precision);
  }

  public String toText(Object value) {
    return (value == null) ? null : value.toString();
  }
}
