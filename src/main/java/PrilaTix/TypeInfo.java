/*
 * Describes how a java.sql.Types type is sent over TDS: of picks a type code, a byte length, a
 * precision and a scale. The integer types share one code and differ in length (1, 2, 4 or 8
 * bytes), and the remaining types group into float, bit, datetime and character codes.
 */
package PrilaTix;

import java.sql.Types;

/** A TDS TYPE_INFO: type code, length in bytes, precision and scale. */
public class TypeInfo {
  static final int INTN = 0x26, BITN = 0x68, FLTN = 0x6D, DATETIMN = 0x6F, BIGVARCHAR = 0xA7, NVARCHAR = 0xE7;
  /** The hidden ROWSTAT column that ends every row of a cursor. */
  public static final TypeInfo ROW_STATUS_TYPE = new TypeInfo(INTN, 4, 10, 0);

  public final int typeCode;
  public final int typeLength;
  public final short typePrecision;
  public final short typeScale;

  /**
   * Precision and scale are narrowed to short; every value used here fits.
   */
  TypeInfo(int typeCode, int typeLength, int typePrecision, int typeScale) {
    this.typeCode = typeCode;
    this.typeLength = typeLength;
    this.typePrecision = (short)typePrecision;
    this.typeScale = (short)typeScale;
  }

  /** The TDS type that carries values of a java.sql.Types type. */
  public static TypeInfo of(short sqlType) {
    switch (sqlType) {
      case Types.TINYINT:
        return new TypeInfo(INTN, 1, 3, 0);
      case Types.SMALLINT:
        return new TypeInfo(INTN, 2, 5, 0);
      case Types.INTEGER:
        return new TypeInfo(INTN, 4, 10, 0);
      case Types.BIGINT:
        return new TypeInfo(INTN, 8, 19, 0);
      case Types.BIT:
      case Types.BOOLEAN:
        return new TypeInfo(BITN, 1, 1, 0);
      case Types.REAL:
        return new TypeInfo(FLTN, 4, 7, 0);
      case Types.FLOAT:
      case Types.DOUBLE:
      // DECIMAL and NUMERIC are sent as 8-byte floats with precision 15.
      case Types.DECIMAL:
      case Types.NUMERIC:
        return new TypeInfo(FLTN, 8, 15, 0);
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        // DATE, TIME and TIMESTAMP all share one 8-byte datetime type with precision 23 and scale
        // 3.
        return new TypeInfo(DATETIMN, 8, 23, 3);
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return new TypeInfo(BIGVARCHAR, 8000, 0, 0);
      // Every type not listed, such as NCHAR or the binary types, falls back to 8000-byte
      // NVARCHAR.
      default:
        return new TypeInfo(NVARCHAR, 8000, 0, 0);
    }
  }
}
