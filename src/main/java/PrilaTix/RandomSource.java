package PrilaTix;

/** Receiver of a random engine's status events. */
public interface RandomSource {
  void reportStatus(int eventType, String data);
}
