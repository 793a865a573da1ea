package PrilaTix;

/** A function the server evaluates; its columns all come from one table. */
public class ServerFunctionNode extends ExprNode {
  /**
   * Null when no argument column names a table.
   */
  protected final TableRef table;

  public ServerFunctionNode(FunctionCall call, QueryNode parent, TableRef table) {
    super(call, parent);
    this.table = table;
  }
}
