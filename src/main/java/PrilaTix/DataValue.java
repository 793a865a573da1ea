package PrilaTix;

/**
 * A value the engine compares and keys on: a scalar or a set of values.
 */
public interface DataValue {
  Object getValue();

  void setValue(Object value);

  void appendValue(Object value);

  boolean isNull();

  int compareTo(DataValue other);

  int getType();
}
