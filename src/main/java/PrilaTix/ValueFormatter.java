package PrilaTix;

/** Writes a value as the text of a VARCHAR read. */
public class ValueFormatter {
  public String format(Object value) {
    return (value == null) ? null : value.toString();
  }

  public String formatDate(DateValue value) {
    return (value == null) ? null : value.toString();
  }
}
