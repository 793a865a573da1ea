/*
 * Wraps result-set reads used when replicating rows: the column count, a column's value, and
 * whether a column is a key, taken from its referenced flag.
 */
package PrilaTix;

/** Column helpers for replicating result rows into the cache. */
public class ReplicationUtil {
  public static int getColumnCount(ResultSet2 results) throws Exception {
    return results.getColumns().length;
  }

  public static boolean isKeyColumn(CacheConnection cache, ResultSet2 results, int index) throws Exception {
    return results.getColumns()[index].isReferenced();
  }

  public static Object getValue(ResultSet2 results, int index) throws Exception {
    return results.getValue(index);
  }
}
