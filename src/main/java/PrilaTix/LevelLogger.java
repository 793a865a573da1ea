package PrilaTix;

/**
 * A log that takes messages with a level and a source.
 */
public interface LevelLogger
{
  void log(int level, String source, String message);

  void logBytes(int level, String source, String message, byte[] data);
}
