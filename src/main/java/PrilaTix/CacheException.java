package PrilaTix;

/** An error of the cache database. */
public class CacheException extends QueryException {
  public CacheException(String message) {
    super("CacheException", message);
  }
}
