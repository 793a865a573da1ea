/*
 * Turns a parsed SELECT into a QueryPlan and serves the table reads of that plan. plan maps the
 * select list, the FROM chain, WHERE, grouping, ordering and paging onto the plan, and operand
 * converts each SQL expression node into an Operand. Before that, pushDown moves the
 * column-to-parameter comparisons of the WHERE into per-table read conditions. When a table is
 * opened, its rows are cached under the table name plus its pushed condition, and a derived table
 * is planned and run recursively with this same planner.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The planner step of the session: binds a parsed SELECT to a QueryPlan, one join cursor per FROM table, fed by the
 * session's rows of each table (read once per statement, with the conditions that go with it) or, for a derived
 * table, by the rows of its own plan.
 */
public class QueryPlanner implements SourceProvider {
  private final SourceProvider session;
  private final ConnectionInfo connection;
  private final FunctionSource functions;
  /**
   * Rows already read, keyed by lower-case table name with the pushed WHERE text appended, or by
   * "(" plus alias for a derived table; nothing in this class removes entries.
   */
  private final Map<String, RowSource> tables = new HashMap<String, RowSource>();

  public QueryPlanner(SourceProvider session, ConnectionInfo connection) {
    this.session = session;
    this.connection = connection;
    this.functions = connection.getFunctionRegistry();
  }

  /** Whether a SELECT needs the engine: no table or several, a derived table, grouping, or an expression. */
  public static boolean needsPlan(SelectQuery q) {
    // Any one of these shapes forces the engine; the WHERE goes through isSimple, which accepts
    // null.
    if (q.getFromItems().isEmpty() || q.isMultiTable() || !q.getGroupBy().isEmpty() || q.getHaving() != null
        || q.getFromItems().get(0).getSubquery() != null || !isSimple(q.getWhere()))
      return true;
    // A single non-simple select item or ORDER BY expression, such as an arithmetic term, also
    // sends the query to the engine.
    for (ColumnRef c : q.getColumns())
      if (!isSimple(c))
        return true;
    for (OrderItem o : q.getOrderBy())
      if (!isSimple(o.getExpression()))
        return true;
    return false;
  }

  /** Plain columns, literals, CAST, comparisons and AND/OR/NOT: what the session's single-table read does itself. */
  private static boolean isSimple(AbstractSqlExpression e) {
    if (e == null || e instanceof NamedParam || e instanceof AllColumns)
      return true;
    // A ColumnRef2 is judged by its value expression, so a bare column with a null value
    // expression passes through the null case.
    if (e instanceof ColumnRef2)
      return isSimple(((ColumnRef2) e).getValueExpr());
    if (e instanceof BooleanExpr)
      return isSimple(((BooleanExpr) e).getLeft()) && isSimple(((BooleanExpr) e).getRight());
    if (e instanceof Comparison)
      return isSimple(((Comparison) e).getLeft()) && (((Comparison) e).getRight() instanceof InListExpr || isSimple(((Comparison) e).getRight()));
    // Only the exact names CAST or CONVERT pass, and their arguments are not checked; every other
    // call, aggregates included, is not simple.
    if (e instanceof FunctionCall)
      return ((FunctionCall) e).getName().matches("(?i)CAST|CONVERT");
    return e instanceof ColumnExpr;
  }

  /** Runs a SELECT: its rows and columns as a result. */
  public ResultSet2 execute(SelectQuery q) throws Exception {
    QueryPlan plan = plan(q);
    List<Row> rows = plan.run(null);
    return new RowResult(plan.getColumns(), rows);
  }

  /**
   * SelectResolver binds and checks the statement (a comma list becomes its INNER JOIN chain, which carries the
   * WHERE) and the ColumnModel binds its select columns to the joined row, expanding each * there.
   */
  public QueryPlan plan(SelectQuery q) throws Exception {
    QueryPlan plan = new QueryPlan(this);
    Map<ColumnRef, Operand> operands = new HashMap<ColumnRef, Operand>();
    // Select operands are built before resolving, keyed by the ColumnRef node itself; a column
    // without an alias uses its name as the output alias.
    for (ColumnRef c : q.getColumns())
      if (!(c instanceof AllColumns))
        operands.put(c, operand(c, c.getAlias() != null ? c.getAlias() : c.getName()));
    SelectResolver resolver = new SelectResolver(connection, null, q, null);
    ColumnModel model = new ColumnModel();
    resolver.bind(model);
    resolver.resolveAt(0, model);
    // When the resolver's first table is not the parsed first FROM item, a comma list has become a
    // join chain: only the head of that chain is walked below, its joins carry the WHERE, and the
    // WHERE is not added again at the end.
    boolean chained = !q.getFromItems().isEmpty() && resolver.getTables().get(0) != q.getFromItems().get(0);
    Map<String, Condition> reads = new HashMap<String, Condition>();
    // This runs before the FROM walk, so reads holds each table's pushed conditions by the time
    // they are attached.
    AbstractSqlExpression where = pushDown(q, q.getWhere(), reads);
    List<TableRef> from = new ArrayList<TableRef>();
    // A SELECT without FROM gets one table with an empty name, which open answers with a single
    // empty row, so constant expressions yield one row.
    if (q.getFromItems().isEmpty())
      plan.from(table(new FromClause(""), from, q), JoinType.NONE, null);
    for (TableRef t : chained ? resolver.getTables().subList(0, 1) : q.getFromItems()) {
      plan.from(table(t, from, q), JoinType.CROSS, null);
      for (JoinClause j = t.getNext(); j != null; j = j.getTarget().getNext()) {
        // A join condition that is the WHERE itself takes the pushDown result instead, which lacks
        // the conditions only JIRA answers; a null result means no ON condition.
        AbstractSqlExpression on = j.getCondition() == q.getWhere() ? where : j.getCondition();
        plan.from(table(j.getTarget(), from, q), j.getType() == JoinType.NONE ? JoinType.INNER : j.getType(),
            on == null ? null : operand(on, null));
      }
    }
    // Attaches pushed conditions once every table exists, with the same key as pushDown: the
    // lower-case alias, or else the name.
    for (TableRef t : from)
      ((FromClause) t).setWhere(reads.get((t.getAlias() != null ? t.getAlias() : t.getName()).toLowerCase()));
    // This must follow setWhere: bindColumns opens each table, and open caches under a key that
    // includes that WHERE, so the later reads of the plan find the same entry.
    bindColumns(model, from);
    for (ColumnRef c : q.getColumns()) {
      if (!(c instanceof AllColumns)) {
        plan.select(operands.get(c));
        continue;
      }
      // A * expands to the model columns that the resolver produced from this same * node, in
      // model order, each one a plain column of its table.
      for (ColumnBase column : model.getColumns()) {
        ColumnInfo2 bound = column instanceof ColumnNode && ((ColumnNode) column).getExpression() == c ? ((ColumnNode) column).getBinding() : null;
        if (bound != null)
          plan.select(new ColumnOperand(bound.getTableName(), bound.getColumnName(), bound.getColumnName()));
      }
    }
    if (where != null && !chained)
      plan.where(operand(where, null));
    for (AbstractSqlExpression g : q.getGroupBy())
      plan.groupBy(operand(g, null));
    if (q.getHaving() != null)
      plan.having(operand(q.getHaving(), null));
    for (OrderItem o : q.getOrderBy())
      plan.orderBy(orderKey(q, o.getExpression()), !o.isDescending());
    if (q.isDistinct())
      plan.distinct();
    // An offset of 0 or less is passed as -1 (none); a negative limit together with a positive
    // offset still sets the offset.
    if (q.getLimit() >= 0 || q.getOffset() > 0)
      plan.limit(q.getLimit(), q.getOffset() > 0 ? q.getOffset() : -1);
    return plan;
  }

  /**
   * The conditions ANDed at the top of a WHERE that compare a column of one FROM table with a value go with that
   * table's read (which hands JIRA what it takes and tests the rest); what is left is tested on the joined rows, less
   * the conditions only JIRA answers (a pseudo column, expand).
   */
  private AbstractSqlExpression pushDown(SelectQuery q, AbstractSqlExpression e, Map<String, Condition> reads) throws Exception {
    // AND nodes are split recursively, and the node is rebuilt only when a side changed; a side
    // that became null leaves the other side alone. Example: a = @x AND b > c, where a is a
    // JIRA-only column, returns just b > c.
    if (e instanceof BooleanExpr && ((BooleanExpr) e).getOp() == LogicalOp.And) {
      BooleanExpr b = (BooleanExpr) e;
      AbstractSqlExpression left = pushDown(q, b.getLeft(), reads), right = pushDown(q, b.getRight(), reads);
      return left == b.getLeft() && right == b.getRight() ? b : left == null ? right : right == null ? left
          : new BooleanExpr(left, LogicalOp.And, right);
    }
    Comparison c = e instanceof Comparison ? (Comparison) e : null;
    // Only the shapes column = parameter and column IN (list) are pushed; a ColumnRef2 or any
    // other shape stays in the WHERE unchanged.
    if (c == null || !(c.getLeft() instanceof ColumnExpr) || c.getLeft() instanceof ColumnRef2
        || !(c.getRight() instanceof NamedParam || c.getRight() instanceof InListExpr))
      return e;
    ColumnExpr column = (ColumnExpr) c.getLeft();
    for (TableRef t : q.getFromItems())
      for (TableRef u = t; u != null; u = u.getNext() == null ? null : u.getNext().getTarget()) {
        String name = u.getAlias() != null ? u.getAlias() : u.getName();
        // An unqualified column is taken only when the FROM has exactly one table with no joins;
        // otherwise the qualifier must equal the table's alias or name, ignoring case.
        if (u.getSubquery() == null && (column.getTable() == null ? q.getFromItems().size() == 1 && t.getNext() == null
            : column.getTable().getName().equalsIgnoreCase(name))) {
          // Several pushed conditions on one table are joined with AND, in the order they are met.
          reads.merge(name.toLowerCase(), c, (x, y) -> new BooleanExpr(x, LogicalOp.And, y));
          // The condition goes to the table read in every case; it is also removed from the
          // remaining WHERE only when TableSelect.isJirasAlone reports the column, and otherwise
          // it is tested again on the joined rows.
          for (ColumnInfo2 info : connection.getColumns(null, null, u.getName()))
            if (info.getColumnName().equalsIgnoreCase(column.getName()) && TableSelect.isJirasAlone(info))
              return null;
          return e;
        }
      }
    return e;
  }

  /** The table of one cursor: the reference without the joins that follow it; a table of the chain keeps its subquery. */
  private FromClause table(TableRef t, List<TableRef> from, SelectQuery q) {
    // When the query's getColumn lookup by this alias yields a reference that has a subquery, that
    // reference is read instead, as a derived table.
    TableRef given = t.getSubquery() == null && t.getAlias() != null ? q.getColumn(t.getAlias()) : null;
    FromClause table = new FromClause(given != null && given.getSubquery() != null ? given : t);
    // Clears the next link of the new FromClause so each cursor holds one table; plan walks the
    // joins from the parsed references.
    table.setNext(null);
    from.add(table);
    return table;
  }

  /** The model's columns bound to the joined row: each table's columns at their place, known by the table's alias. */
  private void bindColumns(ColumnModel model, List<TableRef> from) throws Exception {
    List<TableRef> sources = new ArrayList<TableRef>();
    Hashtable<String, ColumnInfo2> resolvables = new Hashtable<String, ColumnInfo2>();
    List<ColumnInfo2> outputs = new ArrayList<ColumnInfo2>();
    for (TableRef t : from) {
      // A table without an alias contributes no columns, so the model cannot bind columns from it.
      if (t.getAlias() == null || t.getAlias().isEmpty())
        continue;
      sources.add(new TableRef(t.getAlias()));
      // Opening here reads the table, or runs the derived plan, and stores the rows under the same
      // key that later reads of this FromClause use.
      for (ColumnInfo column : open(t).getColumns()) {
        ColumnInfo2 output = new ColumnInfo2(null, null, null, null, t.getAlias(), column.getName(), column.getSqlType(), null,
            2000, 2000, 0, 10, 1, false, null, null, false, outputs.size(), true, null, null);
        outputs.add(output);
        // Lookup keys are lower-case column::alias; putIfAbsent keeps the first column when a name
        // repeats within a table.
        resolvables.putIfAbsent((column.getName() + "::" + t.getAlias()).toLowerCase(), output);
      }
    }
    model.initModel(null, null, null);
    model.resolveAll(false, true, sources, resolvables, outputs.toArray(new ColumnInfo2[0]), 0);
  }

  /** An ordinal, a select alias or name, or else the expression. */
  private Object orderKey(SelectQuery q, AbstractSqlExpression e) throws Exception {
    // An unqualified all-digit name is an ordinal: ORDER BY 2 returns 2, which QueryPlan then
    // checks against the size of the select list.
    if (e instanceof ColumnExpr && ((ColumnRef) e).getTable() == null && ((ColumnRef) e).getName().matches("[0-9]+"))
      return Integer.valueOf(((ColumnRef) e).getName());
    if (e instanceof ColumnRef && !(e instanceof FunctionCall)) {
      ColumnRef r = (ColumnRef) e;
      List<ColumnRef> columns = q.getColumns();
      for (int i = 0; i < columns.size(); i++) {
        ColumnRef c = columns.get(i);
        boolean plain = c instanceof ColumnRef2 && ((ColumnRef2) c).getValueExpr() == null;
        // Matches an unqualified select alias, or a plain select column of the same name whose
        // qualifiers agree or where either one is absent. Example: ORDER BY t.name against the
        // select list (id, name) returns 2.
        if (r.getTable() == null && r.getName().equalsIgnoreCase(c.getAlias())
            || plain && r.getName().equalsIgnoreCase(c.getName()) && (r.getTable() == null || c.getTable() == null
                || r.getTable().getName().equalsIgnoreCase(c.getTable().getName())))
          return i + 1;
      }
    }
    return operand(e, null);
  }

  private Operand operand(AbstractSqlExpression e, String alias) throws Exception {
    if (e instanceof ColumnRef2 && ((ColumnRef2) e).getValueExpr() != null)
      return operand(((ColumnRef2) e).getValueExpr(), alias);
    // Checked before the ColumnRef case, so a call that is also a ColumnRef is built as a function
    // and not as a column.
    if (e instanceof FunctionCall)
      return call((FunctionCall) e, alias);
    if (e instanceof ColumnRef) {
      ColumnRef c = (ColumnRef) e;
      return new ColumnOperand(c.getTable() == null ? null : c.getTable().getName(), c.getName(), alias);
    }
    if (e instanceof NamedParam) {
      // A parameter without a value fails when the plan is built, with its name in the message.
      if (e.getConstantValue() == null)
        throw new QueryException("Engine", "No value was given for the parameter {0}.", ((NamedParam) e).getName());
      return new BoundExpression((NamedParam) e, null, alias);
    }
    if (e instanceof Comparison) {
      Comparison c = (Comparison) e;
      List<Operand> args = new ArrayList<Operand>();
      args.add(operand(c.getLeft(), null));
      // An IN list becomes one operator whose operands are the left side followed by each listed
      // value; a comparison with no right side gets only the left operand.
      if (c.getRight() instanceof InListExpr)
        for (AbstractSqlExpression v : ((InListExpr) c.getRight()).getValues())
          args.add(operand(v, null));
      else if (c.getRight() != null)
        args.add(operand(c.getRight(), null));
      return new OperatorExpression(c.getOp().getSymbol(), alias, args.toArray(new Operand[0]));
    }
    if (e instanceof BooleanExpr) {
      BooleanExpr b = (BooleanExpr) e;
      if (b.getOp() == LogicalOp.Not)
        return new OperatorExpression("NOT", alias, operand(b.getRight(), null));
      return new OperatorExpression(b.getOp().name(), alias, operand(b.getLeft(), null), operand(b.getRight(), null));
    }
    if (e instanceof ArithmeticExpr) {
      ArithmeticExpr a = (ArithmeticExpr) e;
      return new OperatorExpression(a.getOp(), alias, operand(a.getLeft(), null), operand(a.getRight(), null));
    }
    if (e instanceof InSelectExpr) {
      InSelectExpr in = (InSelectExpr) e;
      // A subquery gets its own plan, built now with this planner, so its table reads share the
      // tables cache.
      return new SubqueryOperand(in.isNegated() ? "NOT IN" : "IN", subplan(in.getSelect()), alias, operand(in.getLeft(), null));
    }
    if (e instanceof ExistsExpr)
      return new SubqueryOperand("EXISTS", subplan(((ExistsExpr) e).getInner().getSource()), alias);
    if (e instanceof ValueExpression)
      return new SubqueryOperand("VALUE", subplan(((ValueExpression) e).getSource()), alias);
    throw new QueryException("Engine", "The expression {0} is not supported.", e);
  }

  private QueryPlan subplan(StatementNode q) throws Exception {
    return plan((SelectQuery) q);
  }

  /** An aggregate (COUNT(*), COUNT(DISTINCT x), ...) or a function of the connection's registry. */
  private Operand call(FunctionCall f, String alias) throws Exception {
    List<AbstractSqlExpression> args = f.getArguments() == null ? new ArrayList<AbstractSqlExpression>() : f.getArguments();
    if (SelectResolver.isAggregateFunction(f.getName())) {
      AbstractSqlExpression arg = args.isEmpty() ? null : args.get(0);
      // COUNT(DISTINCT x) arrives with a DISTINCT pseudo-call as its first argument; the inner
      // argument of that call is what gets aggregated.
      boolean distinct = arg instanceof FunctionCall && "DISTINCT".equalsIgnoreCase(((FunctionCall) arg).getName());
      if (distinct)
        arg = ((FunctionCall) arg).getArguments().get(0);
      // With no argument, or with * as in COUNT(*), the aggregate is built with no operand.
      return arg == null || arg instanceof AllColumns ? new AggregateExpression(f.getName(), distinct, alias)
          : new AggregateExpression(f.getName(), distinct, alias, operand(arg, null));
    }
    FunctionDefinition function = functions.lookup(f.getName());
    // Only registry functions that are FunctionBase can be evaluated; an unknown name or any other
    // kind of definition is rejected.
    if (!(function instanceof FunctionBase))
      throw new QueryException("Engine", "The function {0} is not recognized.", f.getName());
    Operand[] operands = new Operand[args.size()];
    for (int i = 0; i < operands.length; i++)
      operands[i] = operand(args.get(i), null);
    return new FunctionOperand((FunctionBase) function, alias, operands);
  }

  /** The rows of a table: a derived table's plan, or the session's rows read once per statement. */
  @Override
  public RowSource open(FromClause table, PageRequest request) throws Exception {
    // Wraps the cached columns and rows in a new RowSource on each call.
    RowSource rows = open(table);
    return new RowSource(rows.getColumns(), rows.rows());
  }

  private RowSource open(TableRef table) throws Exception {
    // A base table read with a different pushed condition gets its own key, so it is read again.
    String key = table.getSubquery() != null ? "(" + table.getAlias() : table.getName().toLowerCase()
        + (table instanceof FromClause && ((FromClause) table).getWhere() != null ? " WHERE " + ((FromClause) table).getWhere() : "");
    RowSource rows = tables.get(key);
    // The empty name of a FROM-less SELECT gives one row with no columns, and that row is never
    // stored in the cache.
    if (key.isEmpty())
      rows = new RowSource(new ColumnInfo[0], java.util.Collections.singletonList(new Object[0]));
    if (rows == null) {
      // A base table comes from the session's open with a null request and then passes through
      // typed.
      rows = table.getSubquery() != null ? derived((SelectQuery) table.getSubquery(), table.getAlias())
          : typed(session.open(table instanceof FromClause ? (FromClause) table : new FromClause(table), null));
      tables.put(key, rows);
    }
    return rows;
  }

  /**
   * Runs the subquery's plan at once and copies out the values of each row; each column takes the
   * select alias (or its name) and carries the derived table's alias.
   */
  private RowSource derived(SelectQuery q, String alias) throws Exception {
    QueryPlan plan = plan(q);
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Row row : plan.run(null)) {
      Object[] values = new Object[row.size()];
      for (int i = 0; i < values.length; i++)
        values[i] = row.get(i).getValue();
      rows.add(values);
    }
    ColumnInfo[] columns = plan.getColumns().clone();
    for (int i = 0; i < columns.length; i++)
      columns[i] = new ColumnInfo(columns[i].getAlias() != null ? columns[i].getAlias() : columns[i].getName(), null, alias,
          columns[i].getSqlType());
    return new RowSource(columns, rows);
  }

  /** Text values of a column read as integers, doubles or booleans when DataTypeDetector finds all of them so. */
  static RowSource typed(RowSource source) {
    // One detector sees every non-null value of a column. The column is converted only when all
    // those values are strings the detector accepts, its SQL type is OTHER, and the detected type
    // is integer, double or boolean.
    ColumnInfo[] columns = source.getColumns();
    for (int i = 0; i < columns.length; i++) {
      DataTypeDetector detector = new DataTypeDetector(null);
      boolean text = true;
      for (Object[] row : source.rows())
        if (row[i] != null)
          text &= row[i] instanceof String && detector.detectType((String) row[i]) != null;
      String type = detector.getTypeName();
      if (!text || columns[i].getSqlType() != java.sql.Types.OTHER || !type.equals("integer") && !type.equals("double")
          && !type.equals("boolean"))
        continue;
      // Values are replaced in place, so the RowSource returned is the one given. Example: if the
      // detector reports integer for "3" and "12", they become Long 3 and Long 12.
      for (Object[] row : source.rows())
        if (row[i] != null)
          row[i] = type.equals("integer") ? (Object) Long.valueOf((String) row[i])
              : type.equals("double") ? (Object) Double.valueOf((String) row[i]) : (Object) Boolean.valueOf((String) row[i]);
    }
    return source;
  }

  /** The rows of a plan, read with next(). */
  static class RowResult extends ResultSetBase {
    private final ColumnInfo[] columns;
    private final List<Row> rows;
    /**
     * Starts before the first row; close moves position to the row count, so next returns false
     * afterwards.
     */
    private int position = -1;

    RowResult(ColumnInfo[] columns, List<Row> rows) {
      this.columns = columns;
      this.rows = rows;
    }

    @Override
    public boolean next() {
      return ++position < rows.size();
    }

    @Override
    public Object getValue(int index) {
      return rows.get(position).get(index).getValue();
    }

    @Override
    public ColumnInfo2[] getColumns() {
      // Rebuilt on each call; the label is the alias or else the name, and the column's source
      // name fills the table slot.
      ColumnInfo2[] result = new ColumnInfo2[columns.length];
      for (int i = 0; i < columns.length; i++) {
        String label = columns[i].getAlias() != null ? columns[i].getAlias() : columns[i].getName();
        result[i] = new ColumnInfo2(null, null, null, null, columns[i].getSourceName(), label, columns[i].getSqlType(), null,
            2000, 2000, 0, 10, 1, false, null, null, false, i, true, null, null);
      }
      return result;
    }

    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getUpdateCount() {
      return -1;
    }

    @Override
    public void close() {
      position = rows.size();
    }
  }
}
