/*
 * Sends syslog messages over UDP and, once open, receives them on a daemon thread that parses each
 * datagram and raises both events. open binds the socket and starts the thread; close shuts the
 * socket, which ends the thread's blocking receive, then waits for the thread. send uses the open
 * socket when there is one, otherwise a short-lived socket of its own. Local host, local port and
 * broadcast take effect at the next open.
 */
package PrilaTix;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syslog over UDP: sends RFC 3164 messages and, while active, receives RFC 3164 or RFC 5424
 * messages on the local port and raises them as events.
 */
class SyslogPort {
  /**
   * Indexed by facility code 0 to 23; parse gives an empty name for any higher code.
   */
  private static final String[] FACILITIES = { "kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news",
      "uucp", "cron", "authpriv", "ftp", "ntp", "audit", "alert", "clock", "local0", "local1", "local2", "local3",
      "local4", "local5", "local6", "local7" };
  /**
   * Matches the text after PRI in the RFC 5424 layout: version 1, then timestamp, host, app,
   * process id and message id, then structured data as '-' or bracketed groups, then the message.
   * DOTALL lets the message span lines.
   */
  private static final Pattern RFC5424 = Pattern.compile("1 (\\S+) (\\S+) (\\S+) (\\S+) (\\S+) (?:-|(?:\\[.*?\\])+) ?(.*)", Pattern.DOTALL);
  /**
   * Matches the RFC 3164 layout: a timestamp whose day is space-padded or two digits, the host, an
   * optional tag with an optional bracketed process id ending in a colon, then the message.
   */
  private static final Pattern RFC3164 = Pattern.compile("(\\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d) (\\S+) (?:([^\\[: ]+)(?:\\[([^\\]]*)\\])?: )?(.*)", Pattern.DOTALL);

  boolean configuring;
  private final SyslogEvents events;
  private final SettingTable settings = new SettingTable();
  private DatagramSocket socket;
  private Thread receiver;
  private boolean broadcast;
  private String localHost = "";
  private int localPort;
  private String remoteHost = "";
  private int remotePort;

  SyslogPort(SyslogEvents events, Object owner) {
    this.events = events;
  }

  void setActive(boolean active) throws KeyException {
    if (active) {
      open();
    } else {
      close();
    }
  }

  void setBroadcast(boolean broadcast) throws KeyException {
    this.broadcast = broadcast;
  }

  boolean isBroadcast() {
    return broadcast;
  }

  void setLocalHost(String host) throws KeyException {
    localHost = host == null ? "" : host;
  }

  String getLocalHost() {
    return localHost;
  }

  void setLocalPort(int port) throws KeyException {
    checkPort(port);
    localPort = port;
  }

  int getLocalPort() {
    return socket != null ? socket.getLocalPort() : localPort;
  }

  void setRemoteHost(String host) throws KeyException {
    remoteHost = host == null ? "" : host;
  }

  String getRemoteHost() {
    return remoteHost;
  }

  void setRemotePort(int port) throws KeyException {
    checkPort(port);
    remotePort = port;
  }

  int getRemotePort() {
    return remotePort;
  }

  /** "name=value" stores a setting; "name" returns it. */
  String exchange(String setting) throws KeyException {
    return settings.exchange(setting);
  }

  /** Binds the local port and starts receiving. */
  synchronized void open() throws KeyException {
    if (socket != null) {
      return;
    }
    try {
      // An empty local host binds every local address; a local port of 0 lets the system pick one,
      // which getLocalPort then reports.
      socket = localHost.length() == 0 ? new DatagramSocket(localPort)
          : new DatagramSocket(new InetSocketAddress(localHost, localPort));
      socket.setBroadcast(broadcast);
    } catch (IOException e) {
      throw new KeyException(e, 301, "Cannot open UDP port " + localPort + ": " + e.getMessage());
    }
    // The thread keeps its own reference, so close setting the field to null does not disturb the
    // running loop.
    final DatagramSocket s = socket;
    Thread t = new Thread(() -> receive(s), "syslog-" + s.getLocalPort());
    t.setDaemon(true);
    t.start();
    receiver = t;
  }

  synchronized void close() throws KeyException {
    if (socket != null) {
      socket.close();
      socket = null;
      try {
        // Skipped when close is called from an event handler on the receiving thread, which would
        // otherwise wait on itself.
        if (receiver != Thread.currentThread()) {
          receiver.join(); // the socket lets the port go only when its receiving thread leaves receive()
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Sends &lt;PRI&gt;TIMESTAMP HOST message to the remote host, from the open port or a passing one. */
  void send(int facility, int severity, String message) throws KeyException {
    if (facility < 0 || facility > 23 || severity < 0 || severity > 7) {
      throw new KeyException(302, "Invalid facility or severity: " + facility + "/" + severity);
    }
    String host = localHost.length() > 0 ? localHost : "localhost";
    // PRI is facility times 8 plus severity: facility 1 with severity 5 gives <13>.
    String text = "<" + (facility * 8 + severity) + ">"
        + new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date()) + " " + host + " " + message;
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    DatagramSocket s = socket;
    try {
      if (s == null) {
        s = new DatagramSocket();
        s.setBroadcast(broadcast);
      }
      s.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(remoteHost), remotePort));
    } catch (IOException e) {
      throw new KeyException(e, 303, "Cannot send to " + remoteHost + ":" + remotePort + ": " + e.getMessage());
    } finally {
      // Only the temporary socket is closed; an open port stays bound.
      if (s != socket) {
        s.close();
      }
    }
  }

  private void receive(DatagramSocket s) {
    // 65535 bytes holds any UDP datagram; the buffer can be reused because each packet is turned
    // into a String before the next receive.
    byte[] buf = new byte[65535];
    while (!s.isClosed()) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try {
        s.receive(p);
      } catch (IOException e) {
        // Closing the socket makes receive throw, so this is how the thread ends after close.
        return;
      }
      parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), p.getAddress().getAddress());
    }
  }

  private void parse(String text, byte[] ip) {
    int end = text.indexOf('>');
    int pri = 13;
    // Requiring end above 1 needs at least one character between the brackets; if that is not a
    // number, the text is kept whole, '<' included.
    if (text.startsWith("<") && end > 1) {
      try {
        pri = Integer.parseInt(text.substring(1, end));
        text = text.substring(end + 1);
      } catch (NumberFormatException e) {
        // no PRI part: user.notice as RFC 3164 says
      }
    }
    // PRI 34 gives facility 4 and severity 2; the default 13 gives facility 1 and severity 5.
    int facility = pri / 8;
    int severity = pri % 8;
    String facilityName = facility < FACILITIES.length ? FACILITIES[facility] : "";
    String date = "", source = "", app = "", proc = "", msgId = "", message = text;
    int msgIdIndex = -1;
    Matcher m = RFC5424.matcher(text);
    if (m.matches()) {
      date = nil(m.group(1));
      source = nil(m.group(2));
      app = nil(m.group(3));
      proc = nil(m.group(4));
      msgId = nil(m.group(5));
      // The offset of the message id within the text after PRI; it stays -1 unless the RFC 5424
      // layout matched.
      msgIdIndex = m.start(5);
      message = m.group(6);
    } else if ((m = RFC3164.matcher(text)).matches()) {
      date = m.group(1);
      source = m.group(2);
      app = m.group(3) == null ? "" : m.group(3);
      proc = m.group(4) == null ? "" : m.group(4);
      message = m.group(5);
    }
    // When neither layout matches, every field is empty and the whole text is the message.
    // onMessage is raised before onDetailedMessage, both on the receiving thread.
    events.onMessage(facility, message);
    events.onDetailedMessage(severity, facilityName, facility, app, proc, date, source, date.endsWith("Z"), ip, msgId,
        msgIdIndex);
  }

  private static String nil(String field) {
    return "-".equals(field) ? "" : field;
  }

  private static void checkPort(int port) throws KeyException {
    if (port < 0 || port > 65535) {
      throw new KeyException(304, "Invalid port: " + port);
    }
  }
}
