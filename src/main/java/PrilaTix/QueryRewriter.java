/*
 * Walks a statement's query tree and lets subclasses swap out nodes. rewriteQuery visits the
 * select items, the FROM tables with their joins and WHERE, and for a SelectQuery also GROUP BY,
 * HAVING and ORDER BY, setting scope before each part so an override can tell where a node sits.
 * The expression hooks return the very same instance when nothing inside changed, and a parent is
 * rebuilt only when a child reference differs, so changes are detected with == as they travel
 * upward. Subqueries in derived tables, IN, EXISTS and value expressions are rewritten
 * recursively, and the outer scope is restored afterwards.
 */
package PrilaTix;

/** Rebuilds a statement node by node; subclasses replace the select items, tables and expressions they rewrite. */
public abstract class QueryRewriter {
  /** The part of the statement being rewritten. */
  public enum Scope {
    /**
     * Constants are listed in the order rewriteQuery visits the parts.
     */
    COLUMNS, TABLES, WHERE, GROUP_BY, HAVING, ORDER_BY
  }

  /**
   * Written by rewriteQuery before each part and read by overriding hooks; a nested query
   * overwrites it, so callers that recurse save and restore it.
   */
  protected Scope scope;

  /** The statement of a result, its CONVERT calls rewritten as CAST. */
  public static QueryStatement rewrite(QueryStatement statement, ResultSet2 results) throws Exception {
    // The statement is changed in place and the same object is returned; a statement without FROM
    // gives the converter a null table name.
    new ConvertToCastRewriter(statement.getFrom() == null ? null : statement.getFrom().getName()).rewrite(statement);
    return statement;
  }

  /** Rewrites the statement's query in place. */
  public void rewrite(QueryStatement statement) throws Exception {
    // An empty statement has no query and is left untouched.
    if (statement.getQuery() != null) rewriteQuery(statement.getQuery());
  }

  protected void rewriteQuery(StatementNode q) throws Exception {
    scope = Scope.COLUMNS;
    // The select list is always replaced by a fresh list, even when no item changed.
    ColumnList<ColumnRef> columns = new ColumnList<ColumnRef>();
    for (ColumnRef c : q.getColumns())
      columns.add(rewriteExpression(c));
    q.setColumns(columns);
    scope = Scope.TABLES;
    // The FROM list is edited in place; a rewritten entry that is not already a FromClause is
    // wrapped in one.
    ColumnList<TableRef> tables = q.getFromItems();
    for (int i = 0; i < tables.size(); i++) {
      TableRef t = rewriteTable(tables.get(i));
      tables.set(i, t instanceof FromClause ? t : new FromClause(t));
    }
    scope = Scope.WHERE;
    // A null WHERE passes through unchanged, because rewriteColumn matches no case for null and
    // returns it; an override must return a Condition here or the cast fails.
    q.setWhere((Condition) rewriteColumn(q.getWhere()));
    if (q instanceof SelectQuery) {
      SelectQuery s = (SelectQuery) q;
      scope = Scope.GROUP_BY;
      ColumnList<AbstractSqlExpression> groupBy = s.getGroupBy();
      for (int i = 0; i < groupBy.size(); i++)
        groupBy.set(i, rewriteColumn(groupBy.get(i)));
      scope = Scope.HAVING;
      s.having = (Condition) rewriteColumn(s.having);
      scope = Scope.ORDER_BY;
      ColumnList<OrderItem> orderBy = s.getOrderBy();
      for (int i = 0; i < orderBy.size(); i++) {
        OrderItem o = orderBy.get(i);
        // Every ORDER BY item is rebuilt, keeping its descending flag, whether or not its
        // expression changed.
        orderBy.set(i, new OrderItem(rewriteColumn(o.getExpression()), o.isDescending()));
      }
    }
  }

  /** Rewrites a select item; by default its arguments or its expression. */
  protected ColumnRef rewriteExpression(ColumnRef node) throws Exception {
    if (node instanceof FunctionCall) {
      FunctionCall f = (FunctionCall) node;
      ColumnList<AbstractSqlExpression> args = rewriteArgs(f.getArguments());
      // rewriteArgs hands back the original list when no argument changed, so == decides whether a
      // new call node is needed.
      return args == f.getArguments() ? f : new FunctionCall(f.getName(), f.getAlias(), args);
    }
    // Only a ColumnRef2 with a value expression is rebuilt, and only when that expression changed;
    // every other item is returned as is.
    if (node instanceof ColumnRef2 && node.getValueExpr() != null) {
      AbstractSqlExpression e = rewriteColumn(node.getValueExpr());
      if (e != node.getValueExpr()) return new ColumnRef2(node.getTable(), node.getName(), node.getAlias(), e);
    }
    return node;
  }

  /** Rewrites a table; by default the subquery of a derived table. */
  protected TableRef rewriteTable(TableRef table) throws Exception {
    if (table.getSubquery() != null) {
      // The nested rewriteQuery leaves scope at its last part, so the caller's scope is saved and
      // put back.
      Scope outer = scope;
      rewriteQuery(table.getSubquery());
      scope = outer;
    }
    // A join target is rewritten recursively, which also covers any joins chained after it; the
    // table object itself is returned, and only its join link is replaced when the target or ON
    // condition changed.
    JoinClause j = table.getNext();
    if (j != null) {
      TableRef target = rewriteTable(j.getTarget());
      Condition on = (Condition) rewriteColumn(j.getCondition());
      if (target != j.getTarget() || on != j.getCondition()) table.setNext(new JoinClause(j.getType(), target, on));
    }
    return table;
  }

  /** Rewrites an expression; by default its parts, returning the same node when nothing changed. */
  protected AbstractSqlExpression rewriteColumn(AbstractSqlExpression col) throws Exception {
    if (col instanceof FunctionCall) {
      FunctionCall f = (FunctionCall) col;
      ColumnList<AbstractSqlExpression> args = rewriteArgs(f.getArguments());
      return args == f.getArguments() ? f : new FunctionCall(f.getName(), f.getAlias(), args);
    }
    if (col instanceof BooleanExpr) {
      BooleanExpr b = (BooleanExpr) col;
      AbstractSqlExpression l = rewriteColumn(b.getLeft()), r = rewriteColumn(b.getRight());
      return l == b.getLeft() && r == b.getRight() ? b : new BooleanExpr(l, b.getOp(), r);
    }
    if (col instanceof Comparison) {
      Comparison c = (Comparison) col;
      AbstractSqlExpression l = rewriteColumn(c.getLeft()), r = rewriteColumn(c.getRight());
      return l == c.getLeft() && r == c.getRight() ? c : new Comparison(l, c.getOp(), r);
    }
    if (col instanceof ArithmeticExpr) {
      ArithmeticExpr a = (ArithmeticExpr) col;
      AbstractSqlExpression l = rewriteColumn(a.getLeft()), r = rewriteColumn(a.getRight());
      return l == a.getLeft() && r == a.getRight() ? a : new ArithmeticExpr(l, a.getOp(), r);
    }
    if (col instanceof InListExpr) {
      // The values are cloned, so the original node stays untouched and is returned when no value
      // changed.
      AbstractSqlExpression[] values = ((InListExpr) col).getValues().clone();
      boolean changed = false;
      for (int i = 0; i < values.length; i++) {
        AbstractSqlExpression v = rewriteColumn(values[i]);
        changed |= v != values[i];
        values[i] = v;
      }
      return changed ? new InListExpr(values) : col;
    }
    if (col instanceof InSelectExpr) {
      InSelectExpr in = (InSelectExpr) col;
      // The subquery is rewritten in place, so the rebuilt node shares the same select object.
      rewriteSubquery(in.getSelect());
      AbstractSqlExpression l = rewriteColumn(in.getLeft());
      return l == in.getLeft() ? in : new InSelectExpr(l, in.getSelect(), in.isNegated());
    }
    // The EXISTS and value-expression subqueries are changed in place, and the node itself is
    // returned unchanged.
    if (col instanceof ExistsExpr) rewriteSubquery(((ExistsExpr) col).getInner().getSource());
    if (col instanceof ValueExpression) rewriteSubquery(((ValueExpression) col).getSource());
    return col;
  }

  private void rewriteSubquery(StatementNode q) throws Exception {
    Scope outer = scope;
    rewriteQuery(q);
    scope = outer;
  }

  /**
   * Builds a copy of the arguments but returns the original list when every result is identical;
   * for args (a, b) with only b rewritten to b2, the result is a new list (a, b2).
   */
  private ColumnList<AbstractSqlExpression> rewriteArgs(ColumnList<AbstractSqlExpression> args) throws Exception {
    ColumnList<AbstractSqlExpression> out = new ColumnList<AbstractSqlExpression>();
    boolean changed = false;
    for (AbstractSqlExpression a : args) {
      AbstractSqlExpression r = rewriteColumn(a);
      changed |= r != a;
      out.add(r);
    }
    return changed ? out : args;
  }
}
