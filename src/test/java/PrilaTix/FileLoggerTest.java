/*
 * Checks how FileLogger builds rolled-over file names from the current date and how it filters and
 * formats the lines it writes. Daily names add year, month and day, weekly names the week of the
 * year, and monthly names a three-letter month, each before ".log" on the absolute path.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest {

  @Test
  void rolloverNamesFollowTheDate() {
    Calendar now = Calendar.getInstance();
    String base = new File("/var/tmp").getAbsolutePath() + File.separator + "app";
    // Calendar months start at 0, so in March MONTH is 2 and the daily name shows 3; numbers carry
    // no leading zero.
    assertEquals(base + "_" + now.get(Calendar.YEAR) + "_" + (now.get(Calendar.MONTH) + 1) + "_"
        + now.get(Calendar.DAY_OF_MONTH) + ".log", FileLogger.buildFilePath("/var/tmp/app.log", FileLogger.ROLLOVER_DAILY));
    assertEquals(base + "_Week_" + now.get(Calendar.WEEK_OF_YEAR) + ".log",
        FileLogger.buildFilePath("/var/tmp/app.log", FileLogger.ROLLOVER_WEEKLY));
    String month = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" }[now
        .get(Calendar.MONTH)];
    assertEquals(base + "_" + month + ".log", FileLogger.buildFilePath("/var/tmp/app.log", FileLogger.ROLLOVER_MONTHLY));
  }

  @Test
  void noRolloverWritesFilteredLinesToTheNamedFile(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("app.log");
    // With WARNING as the threshold, the ERROR line is written and the INFO line dropped, so the
    // file ends with two lines.
    FileLogger logger = new FileLogger(log.toString(), FileLogger.LEVEL_WARNING, FileLogger.ROLLOVER_NONE);
    logger.log(FileLogger.LEVEL_ERROR, "src", "failed");
    logger.log(FileLogger.LEVEL_INFO, "src", "too detailed");
    logger.logBytes(FileLogger.LEVEL_WARNING, "", "got", new byte[] { 1, (byte) 0xff });
    List<String> lines = Files.readAllLines(log);
    assertEquals(2, lines.size());
    assertTrue(lines.get(0).endsWith("[src] failed"), lines.get(0));
    // Bytes are written as unpadded unsigned hex joined by ", ": 1 becomes 0x1 and -1 becomes
    // 0xff; an empty source leaves out the bracketed tag.
    assertTrue(lines.get(1).endsWith("] got 0x1, 0xff"), lines.get(1));
    assertEquals(" (N/A)", FileLogger.formatBytes(null));
  }
}
