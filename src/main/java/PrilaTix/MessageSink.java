/*
 * Receives text messages with a type code and numbers with a verbosity level.
 */
package PrilaTix;

public interface MessageSink {

  public void notifyText(int type, String message);

  public void notifyNumber(long number, int verbosity);
}
