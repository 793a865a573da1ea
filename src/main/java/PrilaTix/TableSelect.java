/*
 * Runs a single-table SELECT locally over rows that have already been fetched. The constructor
 * rewrites the query's select list in place, so it must run before apply, and value reads the
 * ColumnExpression it attaches to each item. apply runs the steps in SQL order: WHERE through
 * three-valued test, then DISTINCT, then ORDER BY through orderExpression and compareValues, then
 * OFFSET and LIMIT. Conditions on pseudo or expand columns pass every row. Any expression shape it
 * does not handle raises an error naming the query planner.
 */
package PrilaTix;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SELECT of one table: binds its select list to the table's columns (* expands to the columns that are not
 * pseudo columns; CAST, which CONVERT is rewritten to, is computed per row), and applies to the rows read the steps
 * JIRA does not: the WHERE (a condition on a pseudo column or on expand is JIRA's alone), DISTINCT, ORDER BY (a column, an
 * alias or an ordinal) and OFFSET/LIMIT.
 */
public class TableSelect {
  /**
   * One converter is shared by value and Cast to turn raw text into typed values.
   */
  private static final ValueConverter CONVERTER = new ValueConverter();
  private final SelectQuery query;
  private final TableMetadata columns;

  public TableSelect(SelectQuery query, TableMetadata columns) throws QueryException {
    this.query = query;
    this.columns = columns;
    // The rebuilt list replaces the query's select list at the end, so a * item becomes one
    // reference per non-pseudo column, in metadata order.
    ColumnList<ColumnRef> bound = new ColumnList<ColumnRef>();
    for (ColumnRef item : query.getColumns()) {
      if (item instanceof AllColumns) {
        for (ColumnInfo2 c : columns.getColumns()) {
          // Pseudo columns are left out of *, but a plain name still binds to one through
          // column().
          if (!isPseudo(c)) {
            ColumnRef2 ref = new ColumnRef2(null, c.getColumnName(), null, null);
            ref.setExpression(new ColumnExpression(c));
            bound.add(ref);
          }
        }
        // Skips the add below, so * itself never enters the bound list.
        continue;
      } else if (item instanceof FunctionCall && StringUtil.equalsIgnoreCase(item.getName(), "CAST")) {
        // The Cast constructor checks the arguments and fixes the type here, so a bad CAST fails
        // at bind time rather than on each row.
        item.setExpression(new ColumnExpression(new Cast((FunctionCall)item)));
      } else if (item.getValueExpr() == null && !(item instanceof FunctionCall)) {
        // A bare name binds to its metadata column; an unknown name throws here.
        item.setExpression(new ColumnExpression(column(item.getName())));
      } else {
        // Anything else ends up here, such as a function other than CAST or an item that already
        // has a value expression.
        throw new QueryException("ExecutionException", "The select item [{0}] needs the query planner.", item);
      }
      bound.add(item);
    }
    query.setColumns(bound);
  }

  /**
   * A missing attribute counts as not pseudo, because equalsIgnoreCase returns false for null.
   */
  static boolean isPseudo(ColumnInfo2 c) {
    return "true".equalsIgnoreCase(c.getAttribute("IsPseudoColumn"));
  }

  /**
   * A condition on a pseudo column or on expand is JIRA's alone: expand asks for parts of the answer, whose own
   * "expand" lists what can be expanded.
   */
  static boolean isJirasAlone(ColumnInfo2 c) {
    return isPseudo(c) || "expand".equals(c.getAttribute(JiraQueryBuilder.URL_NAME));
  }

  /**
   * When findColumns matches several columns, the first one is used. Some callers ignore the
   * result and call this only for its unknown-name check.
   */
  private ColumnInfo2 column(String name) throws QueryException {
    TableMetadata found = this.columns.findColumns(name, null);
    if (found.size() == 0) {
      throw new QueryException("ExecutionException", "Unknown column name '{0}'.", name);
    }
    return found.getColumnAt(0);
  }

  /** True when the rows read need a step here (all of them are read first). */
  public boolean needsRows() {
    // LIMIT -1 means none and OFFSET 0 means none, so this is false only when no WHERE, ORDER BY,
    // DISTINCT, LIMIT or OFFSET is present.
    return this.query.getWhere() != null || !this.query.getOrderBy().isEmpty() || this.query.isDistinct() || this.query.getLimit() >= 0
        || this.query.getOffset() > 0;
  }

  public List<ConfigSource> apply(List<ColumnDefinition> rows) throws QueryException {
    List<ColumnDefinition> kept = new ArrayList<>();
    for (ColumnDefinition row : rows) {
      // A row is kept only when test gives TRUE; FALSE and unknown (null) both drop it.
      if (this.query.getWhere() == null || Boolean.TRUE.equals(test(this.query.getWhere(), row))) {
        kept.add(row);
      }
    }
    if (this.query.isDistinct()) {
      // The LinkedHashMap keeps the first row seen for each key, in input order. The key is each
      // select item's value as lower-cased text, so 'Open' and 'OPEN' count as duplicates.
      Map<List<Object>, ColumnDefinition> distinct = new LinkedHashMap<>();
      for (ColumnDefinition row : kept) {
        List<Object> key = new ArrayList<>();
        for (ColumnRef c : this.query.getColumns()) {
          key.add(String.valueOf(value(c, row)).toLowerCase());
        }
        distinct.putIfAbsent(key, row);
      }
      kept = new ArrayList<>(distinct.values());
    }
    // Sorts once for each ORDER BY item, last to first. List.sort is stable, so earlier items
    // decide and later ones only break ties: ORDER BY a, b sorts by b, then by a, leaving rows
    // with equal a in b order.
    for (int i = this.query.getOrderBy().size() - 1; i >= 0; i--) {
      OrderItem item = this.query.getOrderBy().get(i);
      AbstractSqlExpression e = orderExpression(item.getExpression());
      Comparator<ColumnDefinition> order = (a, b) -> compareValues(value(e, a), value(e, b));
      kept.sort(item.isDescending() ? order.reversed() : order);
    }
    // Offset is clamped to the row count and limit is counted from it: with 10 rows, OFFSET 8
    // LIMIT 5 gives indexes 8 and 9, and OFFSET 12 gives an empty list.
    int from = Math.min(this.query.getOffset(), kept.size());
    int to = (this.query.getLimit() < 0) ? kept.size() : Math.min(kept.size(), from + this.query.getLimit());
    return new ArrayList<ConfigSource>((List)kept.subList(from, to));
  }

  /** ORDER BY 2 is the second select item; ORDER BY x, where x is an item's alias, is that item. */
  private AbstractSqlExpression orderExpression(AbstractSqlExpression e) throws QueryException {
    // Only an unqualified column name can be a position or an alias; any other expression is
    // ordered by as written.
    if (e instanceof ColumnExpr && ((ColumnExpr)e).getTable() == null) {
      String name = ((ColumnExpr)e).getName();
      // Digits are a 1-based position in the bound select list: with items a and b, ORDER BY 2
      // means b, while 0 or 3 throws.
      if (name.matches("[0-9]+")) {
        int i = Integer.parseInt(name);
        if (i < 1 || i > this.query.getColumns().size()) {
          throw new QueryException("ExecutionException", "The ORDER BY position {0} is out of range.", name);
        }
        return this.query.getColumns().get(i - 1);
      }
      // Aliases are matched ignoring case and before column names, so an alias wins over a column
      // of the same name.
      for (ColumnRef c : this.query.getColumns()) {
        if (name.equalsIgnoreCase(c.getAlias())) {
          return c;
        }
      }
      // Neither a position nor an alias: this only checks that the column exists, then orders by
      // the expression itself.
      column(name);
    }
    return e;
  }

  /**
   * Gives TRUE, FALSE, or null for unknown, following SQL three-valued logic.
   */
  private Boolean test(AbstractSqlExpression condition, ColumnDefinition row) throws QueryException {
    if (condition instanceof BooleanExpr) {
      BooleanExpr b = (BooleanExpr)condition;
      // Right is evaluated first because NOT has only that operand; for AND and OR both sides are
      // always evaluated, with no short circuit.
      Boolean right = test(b.getRight(), row);
      if (b.getOp() == LogicalOp.Not) {
        return (right == null) ? null : !right;
      }
      Boolean left = test(b.getLeft(), row);
      if (b.getOp() == LogicalOp.And) {
        // For AND, any FALSE wins, otherwise any unknown gives null: FALSE AND null is FALSE,
        // while TRUE AND null is null.
        return Boolean.FALSE.equals(left) || Boolean.FALSE.equals(right) ? Boolean.FALSE : (left == null || right == null) ? null : Boolean.TRUE;
      }
      // Any operator other than NOT and AND is treated as OR: any TRUE wins, otherwise an unknown
      // side gives null.
      return Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right) ? Boolean.TRUE : (left == null || right == null) ? null : Boolean.FALSE;
    }
    if (!(condition instanceof Comparison)) {
      throw new QueryException("ExecutionException", "The condition [{0}] needs the query planner.", condition);
    }
    Comparison c = (Comparison)condition;
    // A bare column that is pseudo or expand passes every row here; column() also throws if the
    // name is unknown.
    if (c.getLeft() instanceof ColumnExpr && !(c.getLeft() instanceof ColumnRef2) && isJirasAlone(column(((ColumnExpr)c.getLeft()).getName()))) {
      return Boolean.TRUE;
    }
    Object left = value(c.getLeft(), row);
    switch (c.getOp()) {
      case IS_NULL: return left == null;
      case IS_NOT_NULL: return left != null;
      case IN: case NOT_IN:
        // A null left value makes both IN and NOT IN unknown, so the row is dropped either way.
        if (left == null) {
          return null;
        }
        boolean found = false;
        for (AbstractSqlExpression v : ((InListExpr)c.getRight()).getValues()) {
          // A null list item compares as unequal to a non-null value, so it never matches.
          found |= compareValues(left, value(v, row)) == 0;
        }
        return found != (c.getOp() == ComparisonOp.NOT_IN);
      default: break;
    }
    Object right = value(c.getRight(), row);
    // Null on either side makes the comparison unknown.
    if (left == null || right == null) {
      return null;
    }
    switch (c.getOp()) {
      case LIKE: case NOT_LIKE:
        // Regex metacharacters are escaped first, then % becomes .* and _ becomes one character.
        // (?is) ignores case and lets . match line breaks: a.b% becomes (?is)a\.b.* and matches
        // A.bcd.
        String pattern = "(?is)" + String.valueOf(right).replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1").replace("%", ".*").replace("_", ".");
        return String.valueOf(left).matches(pattern) != (c.getOp() == ComparisonOp.NOT_LIKE);
      case EQUAL: return compareValues(left, right) == 0;
      case NOT_EQUAL: return compareValues(left, right) != 0;
      case BIGGER: return compareValues(left, right) > 0;
      case BIGGER_EQUAL: return compareValues(left, right) >= 0;
      case SMALLER: return compareValues(left, right) < 0;
      // The default case handles SMALLER_EQUAL and any other operator.
      default: return compareValues(left, right) <= 0;
    }
  }

  /** The value of a column, a select item or a literal for the row, of its SQL type. */
  private Object value(AbstractSqlExpression e, ColumnDefinition row) {
    // Failures are rethrown unchecked as a CodedException with code 0, because this runs inside
    // the ORDER BY comparator, which cannot throw checked exceptions.
    try {
      if (e instanceof ColumnRef && ((ColumnRef)e).getExpression() != null && ((ColumnRef)e).getExpression().isFunction) {
        return ((ColumnRef)e).getExpression().function.evaluate(row);
      }
      if (e instanceof ColumnExpr && ((ColumnExpr)e).getValueExpr() == null) {
        ColumnInfo2 c = column(((ColumnExpr)e).getName());
        // The row is read by the metadata column's own name and converted to that column's data
        // type.
        return CONVERTER.parse(row.get(c.getColumnName()), c.getDataType(), 0);
      }
      // Literal numbers become BigDecimal so that compareValues compares them as numbers.
      if (e instanceof NamedParam && e.getConstantValue() != null) {
        TypedValue v = e.getConstantValue();
        switch (v.getValueType()) {
          case NULL: return null;
          case NUMBER: return new BigDecimal(v.asString(null));
          case BOOLEAN: return v.asBoolean(false);
          default: return v.asString(null);
        }
      }
    } catch (Exception ex) {
      throw new CodedException(ex, 0, CodedException.messageOf(ex));
    }
    throw new CodedException(null, 0, "The expression [" + e + "] needs the query planner.");
  }

  /** Compares two values: numbers as numbers, a date with a date text as dates, the rest as text ignoring case; null first. */
  static int compareValues(Object a, Object b) {
    // Nulls sort first: (null, x) gives -1, (x, null) gives 1, and two nulls are equal.
    if (a == null || b == null) {
      return (a == null) ? ((b == null) ? 0 : -1) : 1;
    }
    try {
      // A number compared with a number or with numeric text uses BigDecimal: 10 against '9.5'
      // gives 1, where a text comparison would give -1.
      if (a instanceof Number && b instanceof Number || a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
        return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
      }
      // When one side is a DateValue, the other side is parsed as a date from its text.
      if (a instanceof DateValue || b instanceof DateValue) {
        DateValue x = (a instanceof DateValue) ? (DateValue)a : new DateValue(null).parse(a.toString());
        DateValue y = (b instanceof DateValue) ? (DateValue)b : new DateValue(null).parse(b.toString());
        return x.compareTo(y);
      }
    } catch (RuntimeException | SqlException e) {
      // not comparable as numbers or dates: compared as text
    }
    // Used when the types don't fit or parsing failed: a case-insensitive text comparison, so
    // 'abc' equals 'ABC'.
    return a.toString().compareToIgnoreCase(b.toString());
  }

  /** CAST(x, 'type', precision, scale): the value of x as the type; a character type keeps at most precision characters. */
  private class Cast implements ColumnExpression.Function {
    private final FunctionCall call;
    private final ColumnInfo type;

    /**
     * Needs a value argument plus a NamedParam type name; a column used as the value must exist.
     */
    Cast(FunctionCall call) throws QueryException {
      this.call = call;
      if (call.getArguments().size() < 2 || !(call.getArguments().get(1) instanceof NamedParam)) {
        throw new QueryException("ExecutionException", "CAST needs a value and a type.");
      }
      if (call.getArguments().get(0) instanceof ColumnExpr) {
        column(((ColumnExpr)call.getArguments().get(0)).getName());
      }
      String name = call.getArguments().get(1).getConstantValue().asString("").toLowerCase();
      // Type names are matched lower-cased, for example nvarchar and text map to VARCHAR, money to
      // DECIMAL and datetime2 to TIMESTAMP; -1 means no match.
      int sqlType = name.matches("n?(var)?char|n?text|string") ? Types.VARCHAR : name.matches("int|integer|smallint|tinyint") ? Types.INTEGER
          : name.equals("bigint") ? Types.BIGINT : name.matches("float|real|double") ? Types.DOUBLE : name.matches("decimal|numeric|money")
          ? Types.DECIMAL : name.matches("bit|bool|boolean") ? Types.BOOLEAN : name.equals("date") ? Types.DATE
          : name.matches("datetime|datetime2|timestamp") ? Types.TIMESTAMP : -1;
      if (sqlType == -1) {
        throw new QueryException("ExecutionException", "The type [{0}] of CAST is not supported.", name);
      }
      this.type = new ColumnInfo(call.getName(), call.getAlias(), null, sqlType);
    }

    @Override
    public Object evaluate(ColumnDefinition row) throws Exception {
      Object v = value(this.call.getArguments().get(0), row);
      if (v == null) {
        return null;
      }
      // A BigDecimal is printed plainly without trailing zeros, so 1.500 becomes 1.5.
      String text = (v instanceof BigDecimal) ? ((BigDecimal)v).stripTrailingZeros().toPlainString() : v.toString();
      // The optional third argument; when it is missing, precision is -1, which means no limit.
      int precision = this.call.getArguments().size() > 2 ? this.call.getArguments().get(2).getConstantValue().asInt(-1) : -1;
      if (this.type.getSqlType() == Types.VARCHAR) {
        // VARCHAR cuts the text to precision characters: CAST(x, 'varchar', 3) of abcdef gives
        // abc.
        return (precision > 0 && text.length() > precision) ? text.substring(0, precision) : text;
      }
      if (this.type.getSqlType() == Types.INTEGER || this.type.getSqlType() == Types.BIGINT) {
        // Integer types truncate toward zero, so 7.9 gives 7 and -7.9 gives -7. Non-numeric text
        // throws, and value wraps that error.
        text = new BigDecimal(text.trim()).setScale(0, java.math.RoundingMode.DOWN).toPlainString();
      }
      return CONVERTER.parse(text, this.type.getSqlType(), precision);
    }

    @Override
    public ColumnInfo getResultType() {
      return this.type;
    }
  }
}
