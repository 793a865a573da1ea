package PrilaTix;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * The month value formatter: a date or date-time string (yyyy-M-d, optionally followed by a time)
 * to its month number, 1 to 12.
 */
class MonthValueFormatter {
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-M-d");

  public String format(String value, String[] params) throws QueryException {
    // Keeps the text before the first space or T, so a time part is ignored.
    String date = value.trim().split("[ T]", 2)[0];
    try {
      // M and d accept one or two digits; the result is 1 to 12.
      return String.valueOf(LocalDate.parse(date, DATE).getMonthValue());
    } catch (DateTimeParseException e) {
      // The error carries the whole original value.
      throw new QueryException("MONTH", "Invalid date value: {0}", value);
    }
  }
}
