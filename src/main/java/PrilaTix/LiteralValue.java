/*
 * Wraps one object as a row value and compares values that mix numbers and text. compare and
 * toNumber decide order and equality, and hashCode follows the same numeric reading.
 */
package PrilaTix;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A scalar value in a row.
 */
public class LiteralValue implements Value {
  protected Object value;

  public LiteralValue(Object value) {
    this.value = value;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public void appendValue(Object value) {
    // The first append keeps the value as given; later ones join text, so appending 5 and then "x"
    // yields 5 and then "5x".
    this.value = this.value == null ? value : this.value.toString() + value;
  }

  @Override
  public boolean isNull() {
    return getValue() == null;
  }

  @Override
  public int compareTo(DataValue other) {
    return compare(getValue(), other.getValue());
  }

  @Override
  public int getType() {
    return ValueTypes.Kind.SCALAR.getCode();
  }

  /** Numbers by value (text that reads as a number too), else text; null first. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compare(Object a, Object b) {
    if (a == null || b == null)
      return a == null ? (b == null ? 0 : -1) : 1;
    BigDecimal x = toNumber(a), y = toNumber(b);
    // Numbers are compared by value only if one side is a Number: "10" against 9 compares as 10 >
    // 9, but "10" against "9" falls to string order and sorts first.
    if (x != null && y != null && (a instanceof Number || b instanceof Number))
      return x.compareTo(y);
    if (a.getClass() == b.getClass() && a instanceof Comparable)
      return ((Comparable) a).compareTo(b);
    return a.toString().compareTo(b.toString());
  }

  static BigDecimal toNumber(Object o) {
    // Booleans count as 1 and 0, so true compares equal to 1.
    if (o instanceof Boolean)
      return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
    try {
      return new BigDecimal(o.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LiteralValue && compare(getValue(), ((LiteralValue) o).getValue()) == 0;
  }

  @Override
  public int hashCode() {
    BigDecimal n = getValue() != null ? toNumber(getValue()) : null;
    // Stripping trailing zeros lets 1.0 and 1 hash alike.
    return n != null ? n.stripTrailingZeros().hashCode() : Objects.hashCode(getValue());
  }

  @Override
  public String toString() {
    return String.valueOf(getValue());
  }
}
