package PrilaTix;

/** A subquery on the right of a negated comparison. */
public class SubqueryInNode extends SubqueryValueNode {
  public SubqueryInNode(ValueExpression subquery, String alias, QueryNode parent, ResolverContext context,
      ConnectionInfo connection) {
    super(subquery, alias, parent, context, connection);
  }
}
