package PrilaTix;

/** A value bound to a parameter of a statement. */
public interface BindParam {
  String getName();

  Object getValue();
}
