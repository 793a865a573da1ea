package PrilaTix;

/**
 * Receives error notifications.
 */
public interface ErrorListener
{
  /**
   * Called to report an error.
   * @param errorCode The error code
   * @param description The error description
   */
  public void onError(int errorCode, String description);
}
