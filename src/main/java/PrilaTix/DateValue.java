package PrilaTix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/** A date with a time of day: parsed from text, moved by months in place, printed without a zero time. */
public class DateValue implements Comparable<DateValue> {
  private static final DateTimeFormatter[] FORMATS = {
      new DateTimeFormatterBuilder().appendPattern("yyyy-M-d").optionalStart().appendLiteral('T').optionalEnd()
          .optionalStart().appendLiteral(' ').optionalEnd().optionalStart().appendPattern("H:mm[:ss][.SSS]")
          .optionalStart().appendPattern("[XXX][XX][X]").optionalEnd().optionalEnd().toFormatter(),
      DateTimeFormatter.ofPattern("yyyy/M/d[ H:mm[:ss]]"), DateTimeFormatter.ofPattern("M/d/yyyy[ H:mm[:ss]]") };

  private LocalDateTime value;

  public DateValue() {
    this(LocalDateTime.of(1970, 1, 1, 0, 0));
  }

  public DateValue(int year, int month, int day) {
    this(LocalDateTime.of(year, month, day, 0, 0));
  }

  private DateValue(LocalDateTime value) {
    this.value = value;
  }

  public static DateValue now() {
    return new DateValue(LocalDateTime.now());
  }

  /** The date of a text in one of the ISO, yyyy/M/d or M/d/yyyy forms, with an optional time. */
  public DateValue parse(String text) throws SqlException {
    for (DateTimeFormatter format : FORMATS) {
      try {
        return of(format.parse(text.trim()));
      } catch (RuntimeException e) {
        // the next form
      }
    }
    throw new SqlException("DateValue", "The value [" + text + "] is not a valid date.");
  }

  /** The date of a text in the given java.time pattern. */
  public DateValue parse(String text, String format) throws SqlException {
    try {
      return of(DateTimeFormatter.ofPattern(format).parse(text.trim()));
    } catch (RuntimeException e) {
      throw new SqlException("DateValue", "The value [" + text + "] does not match the format [" + format + "].");
    }
  }

  private static DateValue of(TemporalAccessor t) {
    return new DateValue(LocalDate.from(t).atTime(t.isSupported(ChronoField.HOUR_OF_DAY) ? LocalTime.from(t) : LocalTime.MIDNIGHT));
  }

  public int getYear() {
    return value.getYear();
  }

  /** The month, 1 to 12. */
  public int getMonth() {
    return value.getMonthValue();
  }

  public int getHour() {
    return value.getHour();
  }

  public int getMinute() {
    return value.getMinute();
  }

  public int getSecond() {
    return value.getSecond();
  }

  public int getLastDayOfMonth() {
    return value.toLocalDate().lengthOfMonth();
  }

  public void addMonths(int months) {
    value = value.plusMonths(months);
  }

  @Override
  public int compareTo(DateValue other) {
    return value.compareTo(other.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DateValue && value.equals(((DateValue) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value.toLocalTime().equals(LocalTime.MIDNIGHT) ? value.toLocalDate().toString()
        : value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
  }
}
