package PrilaTix;

/**
 * An object that receives status notifications.
 */
public interface StatusListener
{
  /**
   * Receives a status notification.
   * @param statusCode A status code
   * @param statusText A description of the status
   */
  public void onStatus(int statusCode, String statusText);

  /**
   * Receives progress notifications.
   * @param current the current progress value
   * @param total the total progress value
   */
  public void onProgress(long current, int total);
}
