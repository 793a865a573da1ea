package PrilaTix;

import java.util.Hashtable;

/** Results of queries kept by statement text, one store per connection signature (QueryCache=seconds). */
public class QueryCache {
  private static final Hashtable<String, QueryCache> stores = new Hashtable<>();
  private final Hashtable<String, Object[]> results = new Hashtable<>();

  public static QueryCache find(String signature) {
    return stores.get(signature);
  }

  public static synchronized QueryCache create(String signature) {
    // computeIfAbsent under the lock gives a signature exactly one store even when creates race.
    // find only reads.
    return stores.computeIfAbsent(signature, s -> new QueryCache());
  }

  public void put(String query, Object result) {
    // The time is stored with the result so get can judge its age.
    this.results.put(query, new Object[] { result, System.currentTimeMillis() });
  }

  /** The result stored for the query within maxAge seconds, or null. */
  public Object get(String query, int maxAge) {
    Object[] entry = this.results.get(query);
    // maxAge is in seconds and the limit is inclusive. E.g. 30 keeps a result for up to 30000 ms.
    return (entry != null && System.currentTimeMillis() - (Long)entry[1] <= maxAge * 1000L) ? entry[0] : null;
  }

  /** Drops the results of the statements that name the table (a statement changed its rows). */
  public void invalidate(String table) {
    if (table != null) {
      // The name matches case-insensitively, with or without brackets, and not inside a longer
      // word or after @. E.g. "Issue" drops "select * from [issue]" but not "IssueLink".
      // Pattern.quote keeps regex characters in the name literal.
      this.results.keySet().removeIf(query -> query.matches("(?is).*(?<![\\w@])\\[?" + java.util.regex.Pattern.quote(table) + "\\]?(?!\\w).*"));
    }
  }
}
