package PrilaTix;

/** A source of a typed scalar value (TypedValue). */
public interface ValueSource {
  Object getValue();
}
