package PrilaTix;

/** Receives the connection's log lines. */
public interface LogListener {
  void write(String line);
}
