package PrilaTix;

/** A literal or a parameter. */
public class ParamNode extends ExprNode {
  protected final String alias;

  public ParamNode(NamedParam param, QueryNode parent, String alias) {
    super(param, parent);
    this.alias = alias;
  }
}
