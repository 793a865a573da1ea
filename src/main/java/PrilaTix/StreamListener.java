package PrilaTix;

/**
 * Listener notified of status changes and decoded content
 */
public interface StreamListener
{
  /**
   * Called when the status of a decode operation changes.
   *
   * @param code status code
   */
  public void onStatus(int code);
  /**
   * Called when content is decoded.
   *
   * @param partNum content part number
   * @param mimetype content MIME type
   * @param headers headers found during decoding, if available
   */
  public void onMessage(int partNum, String mimetype, byte[] headers);
}
