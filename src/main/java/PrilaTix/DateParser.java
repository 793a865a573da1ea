package PrilaTix;

import java.util.Locale;

/**
 * How date values are read: the locale, strict or lenient parsing, whether invalid dates become
 * null and whether date-times are converted to GMT. Copies of DEFAULT_PARSER are configured.
 */
class DateParser implements Cloneable {
  public static final DateParser DEFAULT_PARSER = new DateParser();

  private Locale locale = Locale.getDefault();
  private boolean lenient = true;
  private boolean replaceInvalidDatesWithNull;
  private boolean convertDateTimeToGmt;

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public boolean isLenient() {
    return lenient;
  }

  public void setLenient(boolean lenient) {
    this.lenient = lenient;
  }

  public boolean isReplaceInvalidDatesWithNull() {
    return replaceInvalidDatesWithNull;
  }

  public void setReplaceInvalidDatesWithNull(boolean replace) {
    this.replaceInvalidDatesWithNull = replace;
  }

  public boolean isConvertDateTimeToGmt() {
    return convertDateTimeToGmt;
  }

  public void setConvertDateTimeToGmt(boolean convert) {
    this.convertDateTimeToGmt = convert;
  }

  @Override
  public DateParser clone() {
    try {
      return (DateParser) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
