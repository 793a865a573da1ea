/*
 * Writes log messages to a file whose name can roll over by day, week or month. log drops messages
 * whose level number exceeds maxLevel, prefixes the source in brackets and hands the text to the
 * writer returned by LogWriters.get for the current path. The path is rebuilt from the clock on
 * every write, so a new file is used as soon as the date moves into a new period.
 */
package PrilaTix;

import java.io.File;
import java.util.Calendar;

public class FileLogger
  implements LevelLogger
{
  public static final int LEVEL_ERROR = 0;
  public static final int LEVEL_WARNING = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_VERBOSE = 3;

  public static final int ROLLOVER_NONE = 0;
  public static final int ROLLOVER_DAILY = 1;
  public static final int ROLLOVER_WEEKLY = 2;
  public static final int ROLLOVER_MONTHLY = 3;
  private static String DAILY_NAME_FORMAT = "{0}_{1}_{2}_{3}{4}";
  private static String WEEKLY_NAME_FORMAT = "{0}_Week_{1}{2}";
  private static String MONTHLY_NAME_FORMAT = "{0}_{1}{2}";
  private String location;
  private int maxLevel;
  private int rolloverType;

  public FileLogger(String location, int maxLevel, int rolloverType)
  {
    this.location = location;
    this.maxLevel = maxLevel;
    this.rolloverType = rolloverType;
  }

  @Override
  public void log(int level, String source, String message)
  {
    // Lower numbers are more severe. With maxLevel LEVEL_INFO (2), errors, warnings and info
    // messages are written and LEVEL_VERBOSE (3) is dropped.
    if (level <= this.maxLevel) {
      String path = getCurrentFilePath();
      StringBuilder text = new StringBuilder();
      if (!StringUtil.isEmpty(source)) {
        text.append("[").append(source).append("] ");
      }
      text.append(message);
      LogWriters.get(path, this.maxLevel, null).write(level, text.toString());
    }
  }

  @Override
  public void logBytes(int level, String source, String message, byte[] data)
  {
    // The bytes are appended to the message as hex, and the combined text goes through log.
    if (level <= this.maxLevel)
      log(level, source, message + formatBytes(data));
  }

  private String getCurrentFilePath()
  {
    return buildFilePath(this.location, this.rolloverType);
  }

  public static String buildFilePath(String location, int rolloverType)
  {
    String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", 
      "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    String fileName = "";

    // An empty location leaves fileName as the empty string, so no path is built.
    if (!StringUtil.isEmpty(location))
    {
      DateFormatter date = DateFormatter.now();

      int year = date.getYear();
      int month = date.getMonth();
      // getMonth is used here as 1-based: month 3 picks index 2, Mar.
      String monthName = monthNames[(month - 1)];
      int day = date.getDay();
      // The week number comes from the default Calendar, separately from the DateFormatter used
      // for year, month and day.
      int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

      File file = new File(location);
      String baseName = "";
      try {
        baseName = StringUtil.getFileNameWithoutExtension(location);
      }
      catch (Exception e) {
      }
      String basePath = StringUtil.getDirectoryName(file.getAbsolutePath()) + File.separator + baseName;

      String extension = StringUtil.getExtension(location);

      // For location logs/app.log, the daily name is <absolute dir>/app_<year>_<month>_<day> with
      // unpadded numbers, the weekly name is app_Week_<week>, and the monthly name is app_Mar in
      // March. Each is followed directly by whatever getExtension returns, with no separator
      // added.
      if (rolloverType == ROLLOVER_DAILY) {
        fileName = StringUtil.format(DAILY_NAME_FORMAT, new String[] { basePath, year + "", month + "", 
          day + "", extension });
      }
      else if (rolloverType == ROLLOVER_WEEKLY) {
        fileName = StringUtil.format(WEEKLY_NAME_FORMAT, new String[] { basePath, week + 
          "", extension });
      }
      else if (rolloverType == ROLLOVER_MONTHLY) {
        fileName = StringUtil.format(MONTHLY_NAME_FORMAT, new String[] { basePath, monthName, extension });
      }
      else if (rolloverType == ROLLOVER_NONE) { fileName = location; } else {
        fileName = StringUtil.format(DAILY_NAME_FORMAT, new String[] { basePath, year + "", month + "", 
          day + "", extension });
      }
    }

    return fileName;
  }

  public static String formatBytes( byte[] data )
  {
    StringBuilder result = new StringBuilder( );
    // A null array gives " (N/A)", and an empty array gives a single space.
    if( data == null ) {
      result.append( " (N/A)" );
    } else {
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < data.length; i++) {
        byte b = data[i];
        if (i > 0) {
          hex.append(", ");
        }
        // Each byte is printed as its unsigned two-digit-or-less hex form. For example, {1, -1}
        // becomes " 0x1, 0xff".
        hex.append( String.format( "0x%x", b ) );
      }
      result.append(" ").append( hex.toString( ) );
    }
    return result.toString( );
  }
}
