/*
 * Keeps one LogWriter per path in a static table so callers share an appender; each write filters
 * by level, stamps the time and a level name, and opens the file in append mode for that one line.
 */
package PrilaTix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Appenders of log files, one per path.
 */
class LogWriters
{
  private static final String[] LEVELS = { "Error", "Warning", "Info", "Verbose" };
  private static final Hashtable<String, LogWriter> writers = new Hashtable<String, LogWriter>();

  /**
   * Returns the appender of the file; lines above maxLevel are dropped; a null charset means UTF-8.
   */
  static synchronized LogWriter get(String path, int maxLevel, String charset)
  {
    LogWriter writer = writers.get(path);
    // A cached writer with another maxLevel is replaced, so later get() calls for the path return
    // the writer with the newest level.
    if (writer == null || writer.maxLevel != maxLevel) {
      writer = new LogWriter(path, maxLevel, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
      writers.put(path, writer);
    }
    return writer;
  }

  static class LogWriter
  {
    private final String path;
    private final int maxLevel;
    private final Charset charset;

    LogWriter(String path, int maxLevel, Charset charset)
    {
      this.path = path;
      this.maxLevel = maxLevel;
      this.charset = charset;
    }

    /** Appends "time [Level] text" as one line. */
    synchronized void write(int level, String text)
    {
      if (level > maxLevel) {
        return;
      }
      // The level is clamped into 0..3 for the label: 5 prints "Verbose", -1 prints "Error".
      String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + " ["
          + LEVELS[Math.max(0, Math.min(level, 3))] + "] " + text + System.lineSeparator();
      try (Writer out = new OutputStreamWriter(new FileOutputStream(path, true), charset)) {
        out.write(line);
      } catch (IOException e) {
        // I/O failures become a CodedException with code 401.
        throw new CodedException(e, 401, "Cannot write to log file " + path + ": " + e.getMessage());
      }
    }
  }
}
