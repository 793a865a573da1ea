/*
 * Holds mutable date settings: locale, format pattern, preferred formats, client or server mode,
 * GMT conversion, and replacement of invalid dates and types. clone gives a copy to configure
 * instead of changing the shared DEFAULT. The copy is shallow, so the preferredFormats array stays
 * shared until setPreferredFormats replaces it.
 */
package PrilaTix;

import java.util.Locale;

/** How dates are read and written on the client or the server side of a connection. */
public class DateFormatOptions implements Cloneable {
  /**
   * Shared instance, so a setter called on it changes the settings seen by every user of DEFAULT.
   */
  public static final DateFormatOptions DEFAULT = new DateFormatOptions();

  public enum Mode { Client, Server }

  private boolean convertToGmt;
  private boolean localToGmt;
  private Locale locale = Locale.getDefault();
  private String format;
  private String[] preferredFormats = new String[0];
  private Mode mode = Mode.Client;
  private boolean replaceInvalidDates;
  private boolean replaceInvalidTypes;

  @Override
  public DateFormatOptions clone() {
    try {
      // Object.clone copies each field; the class implements Cloneable, so the catch cannot be
      // reached.
      return (DateFormatOptions)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Ignores the name and returns the JVM default locale.
   */
  public static Locale currentLocale(String name) throws QueryException {
    return Locale.getDefault();
  }

  /**
   * An empty name gives the default locale. Otherwise the name is read as a BCP 47 tag, so "de-DE"
   * gives German (Germany). forLanguageTag drops ill-formed subtags instead of throwing.
   */
  public static Locale cultureLocale(String name) throws QueryException {
    return StringUtil.isEmpty(name) ? Locale.getDefault() : Locale.forLanguageTag(name);
  }

  public void setConvertToGmt(boolean convertToGmt) {
    this.convertToGmt = convertToGmt;
  }

  public void setLocalToGmt(boolean localToGmt) {
    this.localToGmt = localToGmt;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return this.locale;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getFormat() {
    return this.format;
  }

  public void setPreferredFormats(String[] preferredFormats) {
    this.preferredFormats = preferredFormats;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  public Mode getMode() {
    return this.mode;
  }

  public void setReplaceInvalidDates(boolean replaceInvalidDates) {
    this.replaceInvalidDates = replaceInvalidDates;
  }

  public void setReplaceInvalidTypes(boolean replaceInvalidTypes) {
    this.replaceInvalidTypes = replaceInvalidTypes;
  }
}
