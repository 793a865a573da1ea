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
    assertEquals("255.255.255.255", s.getRemoteHost());
    assertEquals(514, s.getRemotePort());
    assertFalse(s.isBroadcast());
  }

  @Test
  void sendGivesPriorityFromFacilityAndSeverity() throws Exception {
    try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      peer.setSoTimeout(5000);
      SyslogSender s = new SyslogSender();
      s.setRemoteHost("127.0.0.1");
      s.setRemotePort(peer.getLocalPort());
      s.send(1, 5, "hello");
      DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
      peer.receive(p);
      String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
      assertTrue(text.startsWith("<13>"), text);
      assertTrue(text.endsWith(" hello"), text);
    }
  }

  @Test
  void receivedMessageRaisesListenerEvents() throws Exception {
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
    assertArrayEquals(new Object[] { 20, "An application event", 5, "local4", "evntslog|42|host1", "ID47" }, got);
  }
}
