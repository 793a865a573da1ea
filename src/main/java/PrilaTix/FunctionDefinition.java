package PrilaTix;

/** A SQL function the engine can call, known by name. */
public interface FunctionDefinition {
  String getName();
}
