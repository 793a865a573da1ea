package PrilaTix;

/**
 * Events of a syslog port: a message arrived.
 */
public interface SyslogEvents {
  void onMessage(int facilityCode, String message);

  /**
   * msgIDIndex is where msgID starts in the text after PRI, or -1 when it is not RFC 5424.
   */
  void onDetailedMessage(int severity, String facilityName, int facility, String appName, String procID, String date,
      String source, boolean isUTC, byte[] ip, String msgID, int msgIDIndex);
}
