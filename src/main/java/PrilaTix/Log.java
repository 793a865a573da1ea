/*
 * Routes engine debug messages to the java.util.logging logger "PrilaTix" at FINE; isDebugEnabled
 * lets callers skip building costly messages.
 */
package PrilaTix;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug log of the engine.
 */
public class Log {
  private static final Logger LOGGER = Logger.getLogger("PrilaTix");

  public static boolean isDebugEnabled() {
    return LOGGER.isLoggable(Level.FINE);
  }

  public static void debug(String message) {
    LOGGER.fine(message);
  }
}
