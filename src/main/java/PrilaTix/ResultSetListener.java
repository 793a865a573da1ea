package PrilaTix;

/**
 * Told when rows are fetched.
 */
public interface ResultSetListener {
  /**
   * ResultSetBase.addListener keeps no listener, so nothing registered there is called.
   */
  void onFetch() throws Exception;
}
