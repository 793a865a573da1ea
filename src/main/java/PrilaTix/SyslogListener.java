package PrilaTix;

/**
 * Listener of a {@link SyslogSender}: a message arrived.
 */
public interface SyslogListener {
  void onMessage(int facilityCode, String message);

  /**
   * Takes the same arguments, in the same order, as SyslogEvents.
   */
  void onDetailedMessage(int severity, String facilityName, int facility, String appName, String procID, String date,
      String source, boolean isUTC, byte[] ip, String msgID, int msgIDIndex);
}
