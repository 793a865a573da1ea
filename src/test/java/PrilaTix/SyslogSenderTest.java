/*
 * Tests SyslogSender over real UDP sockets on the loopback address. One test checks the defaults,
 * and one sends through the sender to a plain DatagramSocket and reads the raw packet. The other
 * two open the sender as a receiver on an ephemeral port, send it raw RFC 5424 text and wait on a
 * CountDownLatch that the SyslogListener callbacks count down. Those receiving tests call
 * release() in finally, so the receiver is shut down even when an assertion fails.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class SyslogSenderTest {

  @Test
  void defaultsAreBroadcastPort514Inactive() {
    SyslogSender s = new SyslogSender();
    assertEquals(514, s.getLocalPort());
    // The defaults name the limited broadcast address as remote host, yet the broadcast flag reads
    // false.
    assertEquals("255.255.255.255", s.getRemoteHost());
    assertEquals(514, s.getRemotePort());
    assertFalse(s.isBroadcast());
  }

  @Test
  void sendGivesPriorityFromFacilityAndSeverity() throws Exception {
    // Port 0 lets the system pick a free port, and the 5 second timeout makes receive() throw
    // instead of hanging if no packet arrives.
    try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      peer.setSoTimeout(5000);
      SyslogSender s = new SyslogSender();
      s.setRemoteHost("127.0.0.1");
      s.setRemotePort(peer.getLocalPort());
      s.send(1, 5, "hello");
      DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
      peer.receive(p);
      String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
      // Syslog priority is facility times 8 plus severity: 1 * 8 + 5 = 13.
      assertTrue(text.startsWith("<13>"), text);
      assertTrue(text.endsWith(" hello"), text);
    }
  }

  @Test
  void receivedMessageRaisesListenerEvents() throws Exception {
    // The count is 2, one per callback, so the await below returns true only after both onMessage
    // and onDetailedMessage have run.
    CountDownLatch done = new CountDownLatch(2);
    Object[] got = new Object[6];
    SyslogSender s = new SyslogSender(new SyslogListener() {
      public void onMessage(int facility, String message) {
        got[0] = facility;
        got[1] = message;
        done.countDown();
      }

      public void onDetailedMessage(int severity, String facilityName, int facility, String appName, String procID,
          String date, String source, boolean isUTC, byte[] ip, String msgID, int msgIDIndex) {
        got[2] = severity;
        got[3] = facilityName;
        got[4] = appName + "|" + procID + "|" + source;
        got[5] = msgID;
        done.countDown();
      }
    });
    s.setHostAddress("127.0.0.1");
    // Port 0 binds an ephemeral port, and getLocalPort() after open() returns the real one, which
    // the sending socket then targets.
    s.setLocalPort(0);
    s.open();
    try {
      byte[] msg = "<165>1 2003-10-11T22:14:15.003Z host1 evntslog 42 ID47 - An application event"
          .getBytes(StandardCharsets.UTF_8);
      try (DatagramSocket d = new DatagramSocket()) {
        d.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), s.getLocalPort()));
      }
      assertTrue(done.await(5, TimeUnit.SECONDS));
    } finally {
      s.release();
    }
    // Priority 165 splits into 165 / 8 = 20, the facility that is reported as local4, and 165 % 8
    // = 5, the severity; host1 is the source, and the message is the text after the '-'
    // structured-data field.
    assertArrayEquals(new Object[] { 20, "An application event", 5, "local4", "evntslog|42|host1", "ID47" }, got);
  }

  @Test
  void twoStructuredDataElementsLeaveTheTextAndThePortReopens() throws Exception {
    String[] got = new String[1];
    CountDownLatch done = new CountDownLatch(1);
    SyslogSender s = new SyslogSender(new SyslogListener() {
      public void onMessage(int facility, String message) {
        got[0] = message;
        done.countDown();
      }

      public void onDetailedMessage(int severity, String facilityName, int facility, String appName, String procID,
          String date, String source, boolean isUTC, byte[] ip, String msgID, int msgIDIndex) {
      }
    });
    s.setHostAddress("127.0.0.1");
    s.setLocalPort(0);
    s.open();
    int port = s.getLocalPort();
    try {
      // as sent by util-linux logger --rfc5424 --sd-id a@1 --sd-param k="v" --sd-id b@2 --sd-param x="y" text
      byte[] msg = ("<13>1 2026-12-11T08:48:56.223583+00:00 vm root - - [timeQuality tzKnown=\"1\" isSynced=\"0\"]"
          + "[a@1 k=\"v\"][b@2 x=\"y\"] text").getBytes(StandardCharsets.UTF_8);
      try (DatagramSocket d = new DatagramSocket()) {
        d.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), port));
      }
      assertTrue(done.await(5, TimeUnit.SECONDS));
      // Bracketed structured-data elements come before the text, and each must be skipped for the
      // listener to get only the trailing word.
      assertEquals("text", got[0]);
      // The port is set back to the bound one because open() with 0 would bind a new ephemeral
      // port each time; the loop passes only if none of the fifty close and open cycles throws.
      s.setLocalPort(port); // close and open the same port while the receiving thread waits in receive()
      for (int i = 0; i < 50; i++) {
        Thread.sleep(10);
        s.close();
        s.open();
      }
    } finally {
      s.release();
    }
  }
}
