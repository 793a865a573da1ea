package PrilaTix;

/** Receives log messages with their verbosity level. */
public interface LogSink {
  void logMessage(String message, int level);
}
