package PrilaTix;

/** Receiver of a random engine's status events. */
public interface RandomEventListener {
  /**
   * Event 1 carries bytes and event 2 ints, both as hex text.
   */
  void reportStatus(int eventType, String data);
}
