package PrilaTix;

/** Finds SQL functions by name. */
public interface FunctionSource {
  FunctionDefinition lookup(String name) throws QueryException;
}
