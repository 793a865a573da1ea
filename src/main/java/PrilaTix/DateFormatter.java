package PrilaTix;

import java.util.Calendar;

/**
 * A date and time.
 */
public class DateFormatter {
    private final Calendar calendar;

    private DateFormatter(Calendar calendar) {
        this.calendar = calendar;
    }

    public static DateFormatter now() {
        return new DateFormatter(Calendar.getInstance());
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
