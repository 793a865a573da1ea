package PrilaTix;

/** A subquery as a value (a scalar subquery, or the subquery of EXISTS). */
public class SubqueryValueNode extends ExprNode {
  protected final String alias;
  protected final ResolverContext context;
  protected final ConnectionInfo connection;

  public SubqueryValueNode(ValueExpression subquery, String alias, QueryNode parent, ResolverContext context,
      ConnectionInfo connection) {
    super(subquery, parent);
    this.alias = alias;
    this.context = context;
    this.connection = connection;
  }
}
