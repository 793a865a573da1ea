package PrilaTix;

/** How a function of a statement is evaluated: by the server or per row by the engine. */
public interface FunctionInfo {
  boolean isServerSide();
}
