package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a resolved statement: its parent, its children and the clause it belongs to (its own, or its parent's
 * for it): an aggregate, a condition (WHERE, ON or HAVING), GROUP BY or ORDER BY; the column model reads these as
 * left/right pinned, fixed and hidden.
 */
public abstract class QueryNode implements ColumnBase {
  /**
   * These values index CLAUSES, so an aggregate describes itself as SELECT.
   */
  static final int SELECT = 0, AGGREGATE = 1, CONDITION = 2, HAVING = 3, GROUP = 4, ORDER = 5;
  private static final String[] CLAUSES = { "SELECT", "SELECT", "WHERE", "HAVING", "GROUP BY", "ORDER BY" };

  protected QueryNode parent;
  protected List<ExprNode> children;
  /**
   * -1 means the clause is taken from the parent.
   */
  protected int role = -1;

  protected QueryNode(QueryNode parent) {
    this.parent = parent;
  }

  @Override
  public QueryNode getParent() {
    return parent;
  }

  @Override
  public List<ExprNode> getChildren() {
    return children;
  }

  public void addChild(String name, ExprNode child) {
    if (children == null) children = new ArrayList<ExprNode>();
    children.add(child);
    // Adding a child also makes this node its parent.
    child.parent = this;
  }

  /** Puts a node in the place of a child (nothing when it is not a child). */
  @Override
  public void replaceChild(ExprNode child, ColumnBase with) {
    for (int i = 0; children != null && i < children.size(); i++) {
      if (children.get(i) == child) {
        // with has to be an ExprNode, or the cast throws.
        children.set(i, (ExprNode) with);
        ((ExprNode) with).parent = this;
        return;
      }
    }
  }

  int role() {
    // The node's own role wins. Otherwise the parent decides through roleOf, and a root with no
    // role is in SELECT.
    return role >= 0 ? role : parent == null ? SELECT : parent.roleOf(this);
  }

  /** The clause a child belongs to. */
  int roleOf(QueryNode child) {
    // By default a child shares its parent's clause. Overriding this puts children in another
    // clause.
    return role();
  }

  public boolean isInAggregate() {
    return role() == AGGREGATE;
  }

  public boolean isInCondition() {
    // HAVING counts as a condition too, so isInCondition and isInHaving both hold there.
    return role() == CONDITION || role() == HAVING;
  }

  public boolean isInGroupBy() {
    return role() == GROUP;
  }

  public boolean isInOrderBy() {
    return role() == ORDER;
  }

  public boolean isInHaving() {
    return role() == HAVING;
  }

  /** The clause the node is in, with its text. */
  public String describe() {
    // role() must be one of the six constants to index CLAUSES.
    return CLAUSES[role()] + " " + this;
  }

  @Override
  public String getName() {
    return toString();
  }

  /** The first place of the node's columns in the select list. */
  @Override
  public int getOrder() {
    // Integer.MAX_VALUE when the node has no children, so such nodes sort last.
    int order = Integer.MAX_VALUE;
    if (children != null)
      for (ExprNode child : children)
        order = Math.min(order, child.getOrder());
    return order;
  }

  @Override
  public boolean isLeftPinned() {
    return isInAggregate();
  }

  @Override
  public boolean isRightPinned() {
    return isInCondition();
  }

  @Override
  public boolean isFixed() {
    return isInGroupBy();
  }

  @Override
  public boolean isHidden() {
    return isInOrderBy();
  }
}
