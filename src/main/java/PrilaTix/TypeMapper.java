package PrilaTix;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;

/** Conversions of sizes, property strings and SQL types. */
public class TypeMapper {
  public static int parseSize(String value) throws QueryException {
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new QueryException("ConnectionException", "Invalid size: [{0}].", value);
    }
  }

  /** The name=value pairs of a property string ("a=1;b=2"). */
  public static Hashtable<String, String> parseProperties(String s) {
    Hashtable<String, String> ht = new Hashtable<>();
    for (Map.Entry<String, String> pair : ConnectionStringBuilder.parsePairs(s).entrySet()) {
      ht.put(pair.getKey(), pair.getValue());
    }
    return ht;
  }

  /** The columns of a table of the context's connection. */
  public static TableMetadata getTableMetadata(RequestContext context, String table) throws QueryException {
    ConnectionInfo connection = (ConnectionInfo)context.getAttribute("connection");
    try {
      return new TableMetadata(connection.getColumns(null, null, table));
    } catch (QueryException e) {
      throw e;
    } catch (Exception e) {
      throw new QueryException("ConnectionException", CodedException.messageOf(e));
    }
  }

  /** The JSON value kind of a java.sql.Types code: number, boolean or string. */
  public static String mapType(int sqlType, TypeSystem system) {
    switch (sqlType) {
      case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
        return (sqlType == Types.BIT || sqlType == Types.BOOLEAN) ? "boolean" : "number";
      default:
        return "string";
    }
  }
}
