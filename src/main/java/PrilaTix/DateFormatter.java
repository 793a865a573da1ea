package PrilaTix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** A point in time that parses and formats the date texts of JIRA, SQL and the cache. */
public class DateFormatter implements Comparable<DateFormatter> {
  /**
   * The order matters: forms with an offset and more fields are tried first. A form counts only
   * when it consumes the whole text.
   */
  private static final String[] FORMATS = {
    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SSS",
    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
  };

  private long time;

  public DateFormatter() {
    this(System.currentTimeMillis());
  }

  public DateFormatter(long time) {
    this.time = time;
  }

  public DateFormatter(Date date) {
    this(date.getTime());
  }

  public static DateFormatter now() {
    return new DateFormatter();
  }

  public static DateFormatter parse(String text) {
    return parse(text, false);
  }

  /** Reads ISO-like date texts; without an offset in the text, gmt reads them as GMT, else as local time. */
  public static DateFormatter parse(String text, boolean gmt) {
    // fractions of a second as milliseconds: ".73" (java.sql.Timestamp's text) is 730 ms, not 73
    String s = (text == null) ? "" : text.trim().replaceFirst("(:\\d{2}\\.)(\\d{1,3})\\d*", "$1$200").replaceFirst("(:\\d{2}\\.\\d{3})0*", "$1");
    // More worked fractions: ".5" becomes ".500", and ".123456" becomes ".123", cut rather than
    // rounded.
    for (String format : FORMATS) {
      // A new SimpleDateFormat is made each time because the class is not thread-safe.
      SimpleDateFormat f = new SimpleDateFormat(format);
      // Non-lenient parsing rejects "2021-02-30" instead of rolling it over into March.
      f.setLenient(false);
      if (gmt) {
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      try {
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        Date d = f.parse(s, pos);
        // A prefix match does not count: "yyyy-MM-dd" alone does not accept "2021-01-01 10:00".
        if (d != null && pos.getIndex() == s.length()) {
          return new DateFormatter(d);
        }
      } catch (RuntimeException ignored) {
        // try the next format
      }
    }
    // A null or empty text ends up here. The message shows the text after its fraction was
    // adjusted.
    throw new IllegalArgumentException(new ParseException("Unparseable date: \"" + s + "\"", 0));
  }

  public Date toDate() {
    return new Date(this.time);
  }

  public long getTime() {
    return this.time;
  }

  /** The local wall-clock time moved to GMT. */
  public DateFormatter toGmt() {
    // Subtracts the default zone's offset at this instant: at UTC+2 the time drops by 7,200,000
    // ms.
    return new DateFormatter(this.time - TimeZone.getDefault().getOffset(this.time));
  }

  public void addMinutes(int minutes) {
    // The long factor keeps the product from overflowing int past about 35,791 minutes.
    this.time += minutes * 60000L;
  }

  public void addDays(int days) {
    // Calendar keeps the local clock time across daylight-saving changes, so a day added is not
    // always 86,400,000 ms.
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(this.time);
    c.add(Calendar.DAY_OF_MONTH, days);
    this.time = c.getTimeInMillis();
  }

  public int getYear() {
    return field(Calendar.YEAR);
  }

  /** Month of the year, 1-12. */
  public int getMonth() {
    // Calendar counts months from 0.
    return field(Calendar.MONTH) + 1;
  }

  public int getDay() {
    return field(Calendar.DAY_OF_MONTH);
  }

  private int field(int field) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(this.time);
    return c.get(field);
  }

  public String format(String pattern) {
    return format(pattern, false);
  }

  /** The date in a SimpleDateFormat pattern, in GMT or local time. */
  public String format(String pattern, boolean gmt) {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    if (gmt) {
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    return f.format(new Date(this.time));
  }

  @Override
  public int compareTo(DateFormatter other) {
    // Agrees with equals() and hashCode(): all three use only the time. addMinutes and addDays
    // change that time, so a mutated instance no longer hashes as before.
    return Long.compare(this.time, other.time);
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof DateFormatter) && ((DateFormatter)o).time == this.time;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(this.time);
  }

  @Override
  public String toString() {
    // Local time to the second; milliseconds are left out.
    return format("yyyy-MM-dd HH:mm:ss");
  }
}
