/*
 * Writes each log line straight to the file at path; open() only records the path, and no handle
 * stays open between writes.
 */
package PrilaTix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * Appends log lines, each with its time and verbosity level, to a log file.
 */
class LogWriter {
  private final String path;

  private LogWriter(String path) {
    this.path = path;
  }

  public static LogWriter open(String path) {
    return new LogWriter(path);
  }

  public void write(int level, String message) {
    String line = LocalDateTime.now() + " [" + level + "] " + message + System.lineSeparator();
    try {
      // CREATE with APPEND makes the file on first write and adds to it afterwards; an I/O failure
      // surfaces as UncheckedIOException.
      Files.write(Paths.get(path), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
}
