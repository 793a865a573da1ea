package PrilaTix;

/** A call of a function of the connection, evaluated per row. */
public class FunctionNode extends ExprNode {
  protected final String name;
  protected final FunctionInfo function;

  public FunctionNode(FunctionCall call, String name, QueryNode parent, FunctionInfo function) {
    super(call, parent);
    this.name = name;
    this.function = function;
  }
}
