/*
 * Holds the clauses a SELECT adds to a paged query: DISTINCT, GROUP BY, HAVING, ORDER BY and the
 * parse options, beside the columns, WHERE, FROM list, named parameters and limits that the full
 * constructor fills in. clone builds an empty query and fills it through copyFrom, and toString
 * writes the parts back as SQL text.
 */
package PrilaTix;

/** A SELECT statement. */
public class SelectQuery extends PagedQuery {
  protected boolean distinct;
  protected ColumnList<AbstractSqlExpression> groupBy = new ColumnList<AbstractSqlExpression>();
  protected Condition having;
  protected ColumnList<OrderItem> orderBy = new ColumnList<OrderItem>();
  protected ParseOptions options;

  public SelectQuery(SourceInfo location) {
    super(location);
  }

  /**
   * A select from its parts; params are its named parameters and tables its FROM list,
   * top is a row limit that applies when there is no LIMIT. The statement is the one it belongs to.
   */
  public SelectQuery(ColumnList<ColumnRef> columns, Condition where, Condition having, ColumnList<OrderItem> orderBy,
      ColumnList<AbstractSqlExpression> groupBy, int top, ColumnList<NamedParam> params, ColumnList<TableRef> tables,
      boolean distinct, NamedParam limit, NamedParam offset, ParseOptions options, QueryStatement statement) {
    // The location starts empty and is taken from the statement's own query when there is one.
    super(null);
    this.columns = columns;
    this.where = where;
    this.having = having;
    this.orderBy = orderBy;
    this.groupBy = groupBy;
    this.top = top;
    this.namedParams = params;
    this.tables = tables;
    this.distinct = distinct;
    this.limit = limit;
    this.offset = offset;
    this.options = options;
    if (statement != null && statement.getQuery() != null) this.location = statement.getQuery().location;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public ColumnList<AbstractSqlExpression> getGroupBy() {
    return groupBy;
  }

  public ColumnList<OrderItem> getOrderBy() {
    return orderBy;
  }

  public Condition getHaving() {
    return having;
  }

  /** The tables joined to the FROM list's tables. */
  public ColumnList<TableRef> getJoinedTables() {
    ColumnList<TableRef> joined = new ColumnList<TableRef>();
    for (TableRef t : tables) {
      // Follows each FROM table's join chain from target to target, so A JOIN B JOIN C yields B,
      // then C; the FROM tables themselves are not included.
      for (JoinClause j = t.getNext(); j != null; j = j.getTarget().getNext())
        joined.add(j.getTarget());
    }
    return joined;
  }

  public ParseOptions getOptions() {
    return options;
  }

  @Override
  protected void copyFrom(StatementNode source) {
    super.copyFrom(source);
    SelectQuery s = (SelectQuery) source;
    this.distinct = s.distinct;
    // GROUP BY and ORDER BY are copied, while HAVING and the options stay shared with the source
    // query.
    this.groupBy = copy(s.groupBy);
    this.having = s.having;
    this.orderBy = copy(s.orderBy);
    this.options = s.options;
  }

  @Override
  public Object clone() {
    SelectQuery q = new SelectQuery((SourceInfo) null);
    q.copyFrom(this);
    return q;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SELECT ");
    if (distinct) sb.append("DISTINCT ");
    sb.append(columns);
    if (!tables.isEmpty()) sb.append(" FROM ").append(tables);
    if (where != null) sb.append(" WHERE ").append(where);
    if (groupBy != null && !groupBy.isEmpty()) sb.append(" GROUP BY ").append(groupBy);
    if (having != null) sb.append(" HAVING ").append(having);
    if (orderBy != null && !orderBy.isEmpty()) sb.append(" ORDER BY ").append(orderBy);
    // An explicit LIMIT wins over top. top is written as LIMIT only when no LIMIT is set and top
    // is not negative, so a top of 10 with no LIMIT renders as LIMIT 10.
    if (limit != null) sb.append(" LIMIT ").append(limit);
    else if (top >= 0) sb.append(" LIMIT ").append(top);
    if (offset != null) sb.append(" OFFSET ").append(offset);
    return sb.toString();
  }
}
