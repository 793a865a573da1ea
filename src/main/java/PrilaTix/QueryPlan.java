package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * The planner step: one join cursor per FROM table, chained with setChild, and the page request that holds the
 * select list, WHERE, ON, GROUP BY or DISTINCT key, HAVING and ORDER BY of a statement.
 */
public class QueryPlan {
  private static final int MAX_ROWS = 10000;
  private static final int PAGE_SIZE = 100;

  private final SourceProvider provider;
  private final List<FromClause> tables = new ArrayList<FromClause>();
  private final List<JoinType> joinTypes = new ArrayList<JoinType>();
  private final List<Expression> conditions = new ArrayList<Expression>();
  private final List<Operand> select = new ArrayList<Operand>();
  private final List<Operand> groupBy = new ArrayList<Operand>();
  private final List<Object> orderBy = new ArrayList<Object>();
  private final List<Boolean> ascending = new ArrayList<Boolean>();
  private Expression having;
  private boolean distinct;
  private int limit = -1;
  private int offset = -1;
  private ColumnInfo[] columns;

  public QueryPlan(SourceProvider provider) {
    this.provider = provider;
  }

  /** Adds a FROM table; the first is JoinType.NONE, a comma join CROSS, and the ON condition may be null. */
  public QueryPlan from(FromClause table, JoinType joinType, Expression on) {
    tables.add(table);
    joinTypes.add(tables.size() == 1 ? JoinType.NONE : joinType);
    if (on != null)
      conditions.add(on.joinOf(table.getName()));
    return this;
  }

  public QueryPlan select(Operand expression) {
    select.add(expression);
    return this;
  }

  public QueryPlan where(Expression condition) {
    conditions.add(condition);
    return this;
  }

  public QueryPlan groupBy(Operand key) {
    groupBy.add(key);
    return this;
  }

  public QueryPlan having(Expression condition) {
    having = condition;
    return this;
  }

  /** Orders by a 1-based select position (Integer), a select alias (String) or an expression (Operand). */
  public QueryPlan orderBy(Object key, boolean asc) {
    orderBy.add(key);
    ascending.add(asc);
    return this;
  }

  public QueryPlan distinct() {
    distinct = true;
    return this;
  }

  public QueryPlan limit(int limit, int offset) {
    this.limit = limit;
    this.offset = offset;
    return this;
  }

  /** Runs the statement: the rows of the select list. */
  public List<Row> run(ParameterSet parameters) throws Exception {
    PageRequest request = new PageRequest(new ArrayList<Expression>(select), parameters);
    List<Expression> expressions = request.getExpressions();
    expressions.addAll(conditions);
    if (!groupBy.isEmpty())
      expressions.add(KeyExpression.group(groupBy.toArray(new Operand[0])));
    else if (distinct)
      expressions.add(KeyExpression.distinct(select.toArray(new Operand[0])));
    if (having != null) {
      request.getHavingExpressions().add(having);
      collectGroupOperands(having, request.getHavingExpressions());
    }
    List<SortKey> keys = new ArrayList<SortKey>();
    List<Operand> order = new ArrayList<Operand>();
    for (int i = 0; i < orderBy.size(); i++)
      keys.add(new SortKey(positionOf(orderBy.get(i), order), ascending.get(i)));
    if (!keys.isEmpty()) {
      request.getOrderExpressions().add(KeyExpression.order(keys, order.toArray(new Operand[0])));
      request.getOrderExpressions().addAll(order);
    }
    int rowLimit = offset > 0 && limit < 0 ? Integer.MAX_VALUE - offset : limit;
    RowCursor root = null;
    for (int i = tables.size() - 1; i >= 0; i--) {
      RowCursor cursor = new JoinCursor(provider, MAX_ROWS, PAGE_SIZE, i == 0 ? rowLimit : -1, i == 0 ? offset : -1,
          tables.get(i), joinTypes.get(i));
      cursor.setChild(root);
      root = cursor;
    }
    List<Row> rows = JoinCursor.readAll(root, request);
    columns = root.getColumns();
    return rows;
  }

  /** The result columns of the last run. */
  public ColumnInfo[] getColumns() {
    return columns;
  }

  private int positionOf(Object key, List<Operand> order) throws QueryException {
    if (key instanceof Integer) {
      if ((Integer) key < 1 || (Integer) key > select.size())
        throw new QueryException("Engine", "The ORDER BY position {0} is out of range.", key);
      return (Integer) key - 1;
    }
    for (int i = 0; i < select.size(); i++)
      if (key == select.get(i) || key instanceof String && ((String) key).equalsIgnoreCase(select.get(i).getAlias()))
        return i;
    if (key instanceof String)
      throw new QueryException("Engine", "Unknown column name '{0}'.", key);
    order.add((Operand) key);
    return select.size() + order.size() - 1;
  }

  /** The aggregates and columns of a HAVING condition, computed per group. */
  private static void collectGroupOperands(Expression condition, List<Expression> into) {
    if (condition.getOperands() == null)
      return;
    for (Operand operand : condition.getOperands()) {
      if (operand.isAggregate() || operand instanceof ColumnOperand)
        into.add(operand);
      else
        collectGroupOperands(operand, into);
    }
  }
}
