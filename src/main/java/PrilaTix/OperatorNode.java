package PrilaTix;

/** An operator or a function applied to the nodes below it (IN, or a function call at the top of an item). */
public class OperatorNode extends ExprNode {
  protected final String name;

  public OperatorNode(String name, QueryNode parent) {
    super(null, parent);
    this.name = name;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0; children != null && i < children.size(); i++)
      sb.append(i > 0 ? ", " : "").append(children.get(i));
    return sb.append(')').toString();
  }
}
