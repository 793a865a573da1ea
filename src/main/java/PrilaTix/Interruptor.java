package PrilaTix;

import java.util.Hashtable;

/** The running long operations (cache statements) by cancel token: progress, and stopping them. */
public class Interruptor {
  private static final Hashtable<String, Long> progress = new Hashtable<>();
  private static final Hashtable<String, Boolean> stopped = new Hashtable<>();

  public static boolean isRunning(String token) {
    return token == null || !stopped.containsKey(token);
  }

  public static void stop(String token) {
    stopped.put(token, Boolean.TRUE);
  }

  public static void reportProgress(String token, long count) {
    if (token != null) {
      progress.merge(token, count, Long::sum);
    }
  }
}
