package PrilaTix;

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
      case -7: case 16: case -6: case 5: case 4: case -5: case 6: case 7: case 8: case 2: case 3:
        return (sqlType == -7 || sqlType == 16) ? "boolean" : "number";
      default:
        return "string";
    }
  }
}
