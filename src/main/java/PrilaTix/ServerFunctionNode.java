package PrilaTix;

/** A function the server evaluates; its columns all come from one table. */
public class ServerFunctionNode extends ExprNode {
  protected final StatementVisitor table;

  public ServerFunctionNode(FunctionCall call, QueryNode parent, StatementVisitor table) {
    super(call, parent);
    this.table = table;
  }
}
