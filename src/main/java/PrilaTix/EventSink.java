/*
 * Declares the notification callbacks, from status and progress to packets and counts, that a
 * listener implements; extending java.util.EventListener marks it as a standard listener type.
 */
package PrilaTix;

public interface EventSink extends java.util.EventListener {

  public void notifyStatus(String application, int notifyCode, String errorMessage);

  public void notifyProgress(String application, long progressSinceLastTime, long totalProgress, boolean finished);

  public void notifyRecord(long l, String query, String arg1, String arg2, String arg3, String arg4, long result,
      long arg5, String arg6);

  public void notifyMessage(long arg, String message);

  public void notifyPair(String param, String value);

  public void notifyCode(int code, String type);

  public void notifyFlag(int flag);
  
  public void notifyPacket(int arg1,long arg2,int arg3,byte[] arg4, boolean arg5);
  
  public void notifyCount(int count);
  
  public void notifyDetail(int id, String message);


}
