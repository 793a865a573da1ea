/*
 * Serializes TDS response tokens into a TdsPacketBuffer: each public method writes a token byte
 * followed by its fields in protocol order. writeReturnValue chains writeType and writeValue, so a
 * parameter's type description is followed by its data. Names are UTF-16LE with lengths in UTF-16
 * code units, and non-text values go through toNumber or toDateTime before being written.
 */
package PrilaTix;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/** Writes the TDS (7.2+) tokens of a procedure's response into a packet buffer. */
public final class PacketWriter {
  private PacketWriter() {
  }

  /** DONEINPROC: the end of a statement inside the procedure. */
  public static void writeDoneInProc(TdsPacketBuffer buf, long sessionId, short status, short curCmd, long rowCount) {
    writeDone(buf, 0xFF, status, curCmd, rowCount);
  }

  /** DONEPROC: the end of the procedure. */
  public static void writeDoneProc(TdsPacketBuffer buf, long sessionId, short status, short curCmd, long rowCount) {
    writeDone(buf, 0xFE, status, curCmd, rowCount);
  }

  /**
   * Layout: token byte, status and current command as shorts, then the row count as a long.
   */
  private static void writeDone(TdsPacketBuffer buf, int token, short status, short curCmd, long rowCount) {
    buf.writeByte(token);
    buf.writeShort(status);
    buf.writeShort(curCmd);
    buf.writeLong(rowCount);
  }

  /** RETURNSTATUS: the procedure's return value. */
  public static void writeReturnStatus(TdsPacketBuffer buf, int status) {
    buf.writeByte(0x79);
    buf.writeInt(status);
  }

  /** RETURNVALUE: an output parameter and its value. */
  public static void writeReturnValue(TdsPacketBuffer buf, long sessionId, short ordinal, String name, byte status, int userType, short flags, TypeInfo type, RowCodec encoder, Object value) {
    buf.writeByte(0xAC);
    buf.writeShort(ordinal);
    byte[] n = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_16LE);
    // The length byte counts code units, not bytes: "id" is 4 bytes and is written as 2.
    buf.writeByte(n.length / 2);
    buf.writeBytes(n);
    buf.writeByte(status);
    buf.writeInt(userType);
    buf.writeShort(flags);
    writeType(buf, type.typeCode, type.typeLength, encoder);
    writeValue(buf, sessionId, type.typeCode, encoder, 0, (short)type.typeLength, type.typeScale, value);
  }

  /** TABNAME: the table of the result as its (non-null) name parts. */
  public static void writeTableName(TdsPacketBuffer buf, long sessionId, String[] names) {
    // Parts are gathered in a separate buffer first, because the token's length must precede them.
    TdsPacketBuffer parts = new TdsPacketBuffer();
    int count = 0;
    for (String name : names) {
      if (name == null) continue;
      byte[] b = name.getBytes(StandardCharsets.UTF_16LE);
      parts.writeShort(b.length / 2);
      parts.writeBytes(b);
      ++count;
    }
    buf.writeByte(0xA4);
    // The length covers the count byte plus the parts: "dbo" and "t" give 2+6 + 2+2 = 12 bytes, so
    // 13 is written.
    buf.writeShort(parts.size() + 1);
    buf.writeByte(count);
    buf.writeBytes(parts.toBytes());
  }

  /** One column of COLINFO: its number, its table's number and its status bits. */
  public static void writeColumnDef(TdsPacketBuffer buf, byte column, byte table, byte status) {
    buf.writeByte(column);
    buf.writeByte(table);
    buf.writeByte(status);
  }

  static void writeType(TdsPacketBuffer buf, int typeCode, int length, RowCodec encoder) {
    buf.writeByte(typeCode);
    // Text types carry a two-byte maximum length and the collation bytes; every other type carries
    // a one-byte length.
    if (typeCode == TypeInfo.NVARCHAR || typeCode == TypeInfo.BIGVARCHAR) {
      buf.writeShort(length);
      buf.writeBytes(encoder.collation);
    } else {
      buf.writeByte(length);
    }
  }

  /** A value of a row or parameter in the wire form of its TDS type; text is cut to the column's length. */
  public static void writeValue(TdsPacketBuffer buf, long sessionId, int typeCode, RowCodec encoder, int flags, short length, short scale, Object value) {
    // A NULL text value is sent as the 0xFFFF length marker with no data.
    if (typeCode == TypeInfo.NVARCHAR || typeCode == TypeInfo.BIGVARCHAR) {
      if (value == null) {
        buf.writeLength(0xFFFF);
        return;
      }
      byte[] b = value.toString().getBytes(typeCode == TypeInfo.NVARCHAR ? StandardCharsets.UTF_16LE : encoder.charset);
      // The mask reads the short as unsigned; the cut is in bytes, so "hello" as NVARCHAR with
      // length 6 keeps "hel".
      int n = Math.min(b.length, length & 0xFFFF);
      buf.writeLength(n);
      buf.writeBytes(n == b.length ? b : java.util.Arrays.copyOf(b, n));
      return;
    }
    if (value == null) {
      buf.writeByte(0);
      return;
    }
    buf.writeByte(length);
    if (typeCode == TypeInfo.DATETIMN) {
      LocalDateTime t = toDateTime(value);
      // Days since 1900-01-01, then the time of day in 1/300-second ticks: noon gives 43200 × 300
      // = 12960000.
      buf.writeInt((int)ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate()));
      buf.writeInt((int)Math.round(t.toLocalTime().toNanoOfDay() * 300 / 1e9));
    } else if (typeCode == TypeInfo.FLTN && length == 4) {
      buf.writeInt(Float.floatToIntBits((float)toNumber(value).doubleValue()));
    } else if (typeCode == TypeInfo.FLTN) {
      buf.writeLong(Double.doubleToLongBits(toNumber(value).doubleValue()));
    } else {
      // Integers are written little-endian in length bytes: 258 with length 2 gives 0x02, 0x01.
      long v = toNumber(value).longValue();
      for (int i = 0; i < length; ++i) {
        buf.writeByte((int)(v >> (8 * i)));
      }
    }
  }

  private static Number toNumber(Object value) {
    if (value instanceof Number) return (Number)value;
    // Booleans and the strings "true" and "false" in any case become 1 or 0; other text is parsed
    // as a Double, which throws if it is not a number.
    if (value instanceof Boolean) return (Boolean)value ? 1 : 0;
    String s = value.toString().trim();
    if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return s.equalsIgnoreCase("true") ? 1 : 0;
    return Double.valueOf(s);
  }

  private static LocalDateTime toDateTime(Object value) {
    if (value instanceof LocalDateTime) return (LocalDateTime)value;
    if (value instanceof LocalDate) return ((LocalDate)value).atStartOfDay();
    if (value instanceof java.util.Date) return new Timestamp(((java.util.Date)value).getTime()).toLocalDateTime();
    // A space becomes 'T' for ISO parsing; text of ten characters or fewer is read as a date, and
    // longer text is cut to 23 characters, which keeps milliseconds.
    String s = value.toString().replace(' ', 'T');
    return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.substring(0, Math.min(s.length(), 23)));
  }
}
