package PrilaTix;

import java.sql.JDBCType;
import java.sql.Types;

/** The names and Java classes of java.sql.Types codes. */
public class TypeNames {
  public static String nameOf(int typeCode) {
    try {
      return JDBCType.valueOf(typeCode).getName();
    } catch (IllegalArgumentException e) {
      return "OTHER";
    }
  }

  public static String javaTypeOf(int typeCode) throws SqlException {
    switch (typeCode) {
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.CLOB:
        return "java.lang.String";
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
        return "java.lang.Integer";
      case Types.BIGINT:
        return "java.lang.Long";
      case Types.REAL:
        return "java.lang.Float";
      case Types.FLOAT: case Types.DOUBLE:
        return "java.lang.Double";
      case Types.DECIMAL: case Types.NUMERIC:
        return "java.math.BigDecimal";
      case Types.BIT: case Types.BOOLEAN:
        return "java.lang.Boolean";
      case Types.DATE:
        return "java.sql.Date";
      case Types.TIME:
        return "java.sql.Time";
      case Types.TIMESTAMP:
        return "java.sql.Timestamp";
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return "byte[]";
      default:
        throw new SqlException("TypeNames", "The SQL type " + typeCode + " has no Java type.");
    }
  }
}
