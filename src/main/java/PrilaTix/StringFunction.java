package PrilaTix;

/**
 * A SqlString script function: (arguments) to a string, with its <rsb:info> self-description.
 */
public interface StringFunction {
  String getInfo();

  String evaluate(String[] args) throws QueryException;
}
