package PrilaTix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * A log file shared by the connections that name the same path, found again by its id. Lines up to the verbosity
 * are written with a time stamp; when the file passes MaxLogFileSize it is moved to a ".1" file and started anew.
 * A "sinkevent://" path writes to the EventSink set on it instead of a file.
 */
public class LogFile {
  private static final Hashtable<String, LogFile> files = new Hashtable<>();

  private final String id;
  private final String path;
  private final int verbosity;
  private final long maxSize;
  private EventSink eventSink;
  private int users;

  private LogFile(String path, int verbosity, long maxSize) {
    this.id = path;
    this.path = path;
    this.verbosity = verbosity;
    this.maxSize = maxSize;
  }

  public static synchronized LogFile open(String path, int verbosity, String maxSize) {
    LogFile file = files.get(path);
    if (file == null) {
      long max = StringUtil.isEmpty(maxSize) ? 100L * 1024 * 1024 : parseSize(maxSize);
      file = new LogFile(path, verbosity, max);
      files.put(path, file);
    }
    file.users++;
    return file;
  }

  private static long parseSize(String size) {
    String s = size.trim().toUpperCase();
    long unit = 1;
    if (s.endsWith("KB")) {
      unit = 1024;
    } else if (s.endsWith("MB")) {
      unit = 1024 * 1024;
    } else if (s.endsWith("GB")) {
      unit = 1024L * 1024 * 1024;
    }
    return Long.parseLong(s.replaceAll("[^0-9]", "")) * unit;
  }

  public static LogFile get(String id) {
    return files.get(id);
  }

  public static synchronized void close(String id) {
    LogFile file = (id == null) ? null : files.get(id);
    if (file != null && --file.users <= 0) {
      files.remove(id);
    }
  }

  public String getId() {
    return this.id;
  }

  public void setEventSink(EventSink eventSink) {
    this.eventSink = eventSink;
  }

  /** Writes the message ({0}-style placeholders) when its level is within the verbosity. */
  public synchronized void log(int level, String format, String[] args) throws IOException {
    if (level > this.verbosity) {
      return;
    }
    String message = StringUtil.format(format, args);
    if (this.path.startsWith("sinkevent://")) {
      if (this.eventSink != null) {
        this.eventSink.notifyDetail(level, message);
      }
      return;
    }
    File file = new File(this.path);
    if (file.length() > this.maxSize) {
      File old = new File(this.path + ".1");
      old.delete();
      file.renameTo(old);
    }
    String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t" + message + System.lineSeparator();
    try (OutputStream out = new FileOutputStream(file, true)) {
      out.write(line.getBytes(StandardCharsets.UTF_8));
    }
  }
}
