/*
 * Keeps, for an IN-subquery node under a parent, the outer query, the given columns, the alias,
 * the resolver context and the connection. The subquery itself goes to the ExprNode base as the
 * node's expression.
 */
package PrilaTix;

import java.util.List;

/** x IN (SELECT ...): the subquery's columns that belong to the outer statement's tables. */
public class InSelectNode extends ExprNode {
  protected final SelectQuery outer;
  protected final List<ColumnNode> columns;
  protected final String alias;
  protected final ResolverContext context;
  protected final ConnectionInfo connection;

  public InSelectNode(SelectQuery outer, ValueExpression subquery, List<ColumnNode> columns, String alias, QueryNode parent,
      ResolverContext context, ConnectionInfo connection) {
    super(subquery, parent);
    this.outer = outer;
    this.columns = columns;
    this.alias = alias;
    this.context = context;
    this.connection = connection;
  }
}
