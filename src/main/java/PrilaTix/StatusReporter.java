package PrilaTix;

/** Listener of a RandomGenerator's status events. */
public interface StatusReporter {
  void report(int eventType, String data);
}
