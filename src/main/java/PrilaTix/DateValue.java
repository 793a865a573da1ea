/*
 * Wraps a LocalDateTime as a SQL date value. parse(String) reads ISO-style texts and normalises
 * any offset to UTC, while parse(text, pattern) reads text in a given pattern. The getters,
 * addMonths, comparison and toString all work on the wrapped value. addMonths changes the value in
 * place, and equals and hashCode depend on it, so a value used as a map key must not be changed.
 */
package PrilaTix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/** A date and time of a SQL value; a text with a UTC offset (JIRA's "2024-01-02T09:00:00.000+0000") is read as UTC. */
public class DateValue implements Comparable<DateValue> {
  /**
   * Accepts a date, an optional T or space, an optional time, and an optional offset as +HHmm,
   * +HH:MM or Z. When no time is given the hour defaults to 0, so "2024-01-02" parses as midnight.
   */
  private static final DateTimeFormatter TEXT = new DateTimeFormatterBuilder().parseCaseInsensitive()
      .append(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T').optionalEnd().optionalStart().appendLiteral(' ')
      .optionalEnd().optionalStart().append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd().optionalStart().appendOffset("+HHmm", "Z")
      .optionalEnd().optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
      .parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter();
  private LocalDateTime value;

  public DateValue() {
    this(LocalDateTime.now());
  }

  public DateValue(LocalDateTime value) {
    this.value = value;
  }

  public DateValue(int year, int month, int day) {
    this(LocalDateTime.of(year, month, day, 0, 0));
  }

  public static DateValue now() {
    return new DateValue();
  }

  /** The value of a date/time text, or of the pattern's text when a pattern is given. */
  public DateValue parse(String text, String pattern) {
    // The hour defaults to 0, so a date-only pattern such as yyyy-MM-dd still yields midnight. The
    // result is a new value; this one is not changed.
    return new DateValue(LocalDateTime.parse(text.trim(), new DateTimeFormatterBuilder().appendPattern(pattern)
        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter()));
  }

  public DateValue parse(String text) throws SqlException {
    java.time.temporal.TemporalAccessor t;
    try {
      // trim runs inside the try, so a null text is caught like any parse failure and becomes a
      // SqlException naming [null].
      t = TEXT.parse(text.trim());
    } catch (RuntimeException e) {
      throw new SqlException("DateValue", "The value [" + text + "] is not a valid date.");
    }
    LocalDateTime local = LocalDateTime.of(LocalDate.from(t), java.time.LocalTime.from(t));
    // With an offset, the time is moved to the same instant in UTC: 2024-01-02T09:00+0200 becomes
    // 07:00. Without one, the text is kept as local time.
    if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
      local = OffsetDateTime.of(local, ZoneOffset.ofTotalSeconds(t.get(ChronoField.OFFSET_SECONDS)))
          .withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
    return new DateValue(local);
  }

  public int getYear() {
    return this.value.getYear();
  }

  /** The month, 1 to 12. */
  public int getMonth() {
    return this.value.getMonthValue();
  }

  public int getHour() {
    return this.value.getHour();
  }

  public int getMinute() {
    return this.value.getMinute();
  }

  public int getSecond() {
    return this.value.getSecond();
  }

  public int getLastDayOfMonth() {
    return this.value.toLocalDate().lengthOfMonth();
  }

  /**
   * plusMonths clamps to the last valid day, so January 31, 2024 plus one month gives February 29.
   */
  public void addMonths(int months) {
    this.value = this.value.plusMonths(months);
  }

  public LocalDateTime toLocalDateTime() {
    return this.value;
  }

  @Override
  public int compareTo(DateValue other) {
    return this.value.compareTo(other.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DateValue && ((DateValue)o).value.equals(this.value);
  }

  @Override
  public int hashCode() {
    return this.value.hashCode();
  }

  /** yyyy-MM-dd HH:mm:ss, with the fraction when there is one. */
  @Override
  public String toString() {
    // LocalDateTime.toString drops the seconds when both seconds and nanos are zero
    // ("2024-01-02T09:00"). The suffix restores them, giving "2024-01-02 09:00:00".
    return this.value.toString().replace('T', ' ') + (this.value.getSecond() == 0 && this.value.getNano() == 0 ? ":00" : "");
  }
}
