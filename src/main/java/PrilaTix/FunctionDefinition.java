package PrilaTix;

/** A SQL function the engine can call, known by name. */
public interface FunctionDefinition extends FunctionInfo {
  String getName();

  /** The engine's functions run per row on the rows read. */
  @Override
  default boolean isServerSide() {
    return false;
  }
}
