package PrilaTix;

/**
 * Sends Syslog messages through a UDP port.
 */
public class SyslogSender implements SyslogEvents{

  private SyslogPort socket = null;
  private SyslogListener listener = null;

  public SyslogSender() {
    this(null);
  }

  public SyslogSender(SyslogListener listener) {
   
    this.listener = listener;
    try {
      socket = new SyslogPort(this, this);
      socket.configuring = true;
      socket.setActive(false);
      socket.setLocalPort(514);
      socket.setRemoteHost("255.255.255.255");
      socket.setRemotePort(514);
    } catch (KeyException ex) {

    }
    socket.configuring = false;

  }

  /**
   * The listener may be null; events are then dropped.
   */
  public void setListener(SyslogListener listener){
    this.listener=listener;
  }
  
  /**
   *
   * @return A value that indicates whether UDP packets are broadcast.
   */
  public boolean isBroadcast() {
    return socket.isBroadcast();
  }

  /**
   * Sets whether the underlying port broadcasts UDP packets.
   *
   * @param value
   *          true if broadcasting UDP packets is allowed, false otherwise.
   */
  public void setBroadcast(boolean value) {
    // KeyException is wrapped in ComponentException so callers need no throws clause; the setters
    // and operations below do the same.
    try {
      socket.setBroadcast(value);
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }

    
  /**
   *
   * @return The host address of the local machine.
   */
  public String getHostAddress() {
    return socket.getLocalHost();
  }

  /**
   * Sets the host address of the local machine.
   *
   * @param value
   *          The host address of the local machine.
   */
  public void setHostAddress(String value) {
    try {
      socket.setLocalHost(value);
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }


  /**
   *
   * @return The port of the local machine.
   */
  public int getLocalPort() {
    return socket.getLocalPort();
  }

  /**
   * Sets the port of the local machine.
   *
   * @param value
   *          The port of the local machine.
   */
  public void setLocalPort(int value) {
    try {
      socket.setLocalPort(value);
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }
  
  
  /**
   * @return The host address of the remote machine.
   */
  public String getRemoteHost() {
    return socket.getRemoteHost();
  }

  /**
   * Sets the host address of the remote machine.
   *
   * @param value
   *          The host address of the remote machine.
   */
  public void setRemoteHost(String value) {
    try {
      socket.setRemoteHost(value);
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }

  /**
   * @return The port for the remote machine.
   */
  public int getRemotePort() {
    return socket.getRemotePort();
  }

  /**
   * Sets the port for the remote machine.
   *
   * @param value
   *          The port for the remote machine.
   */
  public void setRemotePort(int value) {
    try {
      socket.setRemotePort(value);
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }


  /**
   * Passes the given text to the port and returns its result.
   *
   * @param message
   *          The text to pass to the port.
   */
  public String exchange(String message) {
    try {
      return socket.exchange(message);
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }

  /**
   * Opens the UDP protocol port.
   */
  public void open() {
    try {
      socket.open();
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }

  /**
   * Closes the UDP protocol port.
   */
  public void close() {
    try {
      socket.close();
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }

  /**
   * Sends a message to the remote machine.
   *
   * @param message
   *          The message to send to remote machine.
   */
  public void send(int facility,int severity, String message) {
    try {
      socket.send(facility, severity,message);
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }

  /**
   * Releases resources used by this class.
   */
  public void release() {
    try {
      // The null check lets release run when no port was created.
      if (socket != null) {
        socket.close();
      }
    } catch (KeyException ex) {
      throw new ComponentException(ex);
    }
  }


  /**
   * Both callbacks forward to the listener only when one is set.
   */
  public void onMessage(int facilityCode, String message) {
    if (this.listener!=null){
      this.listener.onMessage(facilityCode, message);
    }
  }

  public void onDetailedMessage(int severity, String facilityName, int facility, String appName, String procID, String date, String source, boolean isUTC, byte[] ip, String msgID, int msgIDIndex) {
   if (this.listener!=null){
      this.listener.onDetailedMessage(severity, facilityName, facility, appName, procID, date, source, isUTC, ip, msgID, msgIDIndex);
    } 
  }
  
}
