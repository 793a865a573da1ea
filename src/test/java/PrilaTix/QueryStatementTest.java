/*
 * Parses SQL with QueryStatement and checks the tree it builds, the text it prints and the error
 * messages it gives. The select helper also requires that the printed text parses back to itself.
 * The cases cover quoting and aliases, joins, grouping and paging, operator precedence,
 * subqueries, casts, data changes, cache commands, multi-statement input and error positions. A
 * final case covers JoinCursor closing its sources.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class QueryStatementTest {
  private static SelectQuery select(String sql) throws Exception {
    QueryStatement s = QueryStatement.parse(sql);
    assertEquals(SqlCommandType.SELECT, s.getType());
    // The print, re-parse and print round trip must give the same string, so toString has to emit
    // SQL the parser accepts.
    assertEquals(s.toString(), QueryStatement.parse(s.toString()).toString(), "prints back as SQL it reads again");
    return (SelectQuery) s.getQuery();
  }

  @Test
  void selectWithWhere() throws Exception {
    SelectQuery q = select("SELECT Key, Summary FROM Issues WHERE ProjectKey = 'P'");
    assertEquals(2, q.getColumns().size());
    assertEquals("Summary", q.getColumns().get(1).getName());
    assertEquals("Issues", q.getFrom().getName());
    Comparison c = (Comparison) q.getWhere();
    assertEquals(ComparisonOp.EQUAL, c.getOp());
    assertEquals("ProjectKey", ((ColumnExpr) c.getLeft()).getName());
    assertEquals("P", c.getRight().getConstantValue().asString(null));
    assertEquals("SELECT Key, Summary FROM Issues WHERE ProjectKey = 'P'", q.toString());
  }

  @Test
  void namesAliasesAndStars() throws Exception {
    // In getName, bracketed and double-quoted names appear without their quotes.
    SelectQuery q = select("SELECT [My Col] AS \"x y\", t.*, COUNT(*) n, [Order] FROM [dbo].[Issues] t");
    ColumnRef first = q.getColumns().get(0);
    assertEquals("My Col", first.getName());
    assertEquals("x y", first.getAlias());
    assertTrue(q.getColumns().get(1) instanceof AllColumns);
    assertEquals("t", q.getColumns().get(1).getTableAlias());
    assertEquals("n", q.getColumns().get(2).getAlias());
    assertTrue(((FunctionCall) q.getColumns().get(2)).getArguments().get(0) instanceof AllColumns);
    assertEquals("dbo", q.getFrom().getSchema());
    assertEquals("Issues", q.resolveAlias("t"));
    // [My Col] and the keyword [Order] keep their brackets and the double-quoted alias prints in
    // brackets. The bare alias n gains AS, and [dbo].[Issues] prints as dbo.Issues.
    assertEquals("SELECT [My Col] AS [x y], t.*, COUNT(*) AS n, [Order] FROM dbo.Issues AS t", q.toString());
  }

  @Test
  void joinsGroupingOrderingAndPaging() throws Exception {
    SelectQuery q = select("SELECT DISTINCT i.Key, p.Name FROM Issues i INNER JOIN Projects p ON i.ProjectId = p.Id "
        + "LEFT OUTER JOIN Users u ON u.Id = i.Assignee, Worklogs w CROSS JOIN Fields f "
        + "WHERE i.Key = @key AND w.Id = ? GROUP BY i.Key, p.Name HAVING COUNT(*) > 1 ORDER BY 2 DESC, Key LIMIT 10 OFFSET 5");
    assertTrue(q.isDistinct());
    assertTrue(q.isMultiTable());
    // The comma splits FROM into two items. Each item chains its joins through getNext, each
    // join's getTarget, and that target's getNext.
    assertEquals(2, q.getFromItems().size());
    JoinClause j = q.getFrom().getNext();
    assertEquals(JoinType.INNER, j.getType());
    assertEquals("p", j.getTarget().getAlias());
    assertEquals(JoinType.LEFT, j.getTarget().getNext().getType());
    assertEquals(JoinType.CROSS, q.getFromItems().get(1).getNext().getType());
    // A CROSS JOIN carries no condition.
    assertNull(q.getFromItems().get(1).getNext().getCondition());
    assertEquals(2, q.getGroupBy().size());
    assertTrue(q.getHaving() instanceof Comparison);
    OrderItem o = q.getOrderBy().get(0);
    assertTrue(o.isDescending());
    // The ordinal 2 is kept as a column named "2".
    assertEquals("2", ((ColumnExpr) o.getExpression()).getName());
    assertEquals(10, q.getLimit());
    assertEquals(5, q.getOffset());
    assertEquals("@key", q.getNamedParams().get(0).getName());
    // Named and positional parameters are both listed, in the order they appear.
    assertEquals("?", q.getNamedParams().get(1).getName());
  }

  @Test
  void conditionPrecedence() throws Exception {
    SelectQuery q = select("SELECT a FROM t WHERE a = 1 OR NOT b LIKE 'x%' AND c IS NOT NULL AND d NOT IN (1, 'two') "
        + "AND e BETWEEN 1 AND 5");
    // NOT binds tighter than AND, and AND tighter than OR. The ANDs group from the left, so the
    // tree is a = 1 OR (((NOT LIKE AND IS NOT NULL) AND NOT IN) AND BETWEEN).
    BooleanExpr or = (BooleanExpr) q.getWhere();
    assertEquals(LogicalOp.Or, or.getOp());
    BooleanExpr and = (BooleanExpr) or.getRight();
    // BETWEEN is stored as a pair of comparisons, >= 1 and <= 5.
    BooleanExpr between = (BooleanExpr) and.getRight();
    assertEquals(ComparisonOp.BIGGER_EQUAL, ((Comparison) between.getLeft()).getOp());
    assertEquals(ComparisonOp.SMALLER_EQUAL, ((Comparison) between.getRight()).getOp());
    Comparison notIn = (Comparison) ((BooleanExpr) and.getLeft()).getRight();
    assertEquals(ComparisonOp.NOT_IN, notIn.getOp());
    assertEquals(2, ((InListExpr) notIn.getRight()).getValues().length);
    BooleanExpr first = (BooleanExpr) ((BooleanExpr) and.getLeft()).getLeft();
    assertEquals(LogicalOp.Not, ((BooleanExpr) first.getLeft()).getOp());
    assertEquals(ComparisonOp.IS_NOT_NULL, ((Comparison) first.getRight()).getOp());
    // Parentheses that change the grouping are printed back.
    assertEquals("SELECT a FROM t WHERE (a = 1 OR b = 2) AND c = 3", select("SELECT a FROM t WHERE (a = 1 OR b = 2) AND c = 3").toString());
  }

  @Test
  void subqueries() throws Exception {
    SelectQuery q = select("SELECT * FROM (SELECT a FROM t) AS s WHERE a IN (SELECT b FROM u) "
        + "AND EXISTS (SELECT 1 FROM v WHERE v.x = s.a) AND z = (SELECT MAX(q) FROM w)");
    assertEquals("s", q.getFrom().getAlias());
    assertEquals("t", q.getFrom().getSubquery().getFrom().getName());
    BooleanExpr and = (BooleanExpr) q.getWhere();
    // A scalar subquery on the right of = becomes a ValueExpression.
    assertTrue(((Comparison) and.getRight()).getRight() instanceof ValueExpression);
    BooleanExpr inner = (BooleanExpr) and.getLeft();
    assertEquals("u", ((InSelectExpr) inner.getLeft()).getSelect().getFrom().getName());
    assertTrue(((ExistsExpr) inner.getRight()).getInner().getSource() instanceof SelectQuery);
  }

  @Test
  void castConvertAndArithmetic() throws Exception {
    SelectQuery q = select("SELECT CAST(a AS varchar(10)) x, CONVERT(int, b), a + b * 2 AS s FROM t");
    assertEquals("CAST(a, 'varchar', 10, -1) AS x", q.getColumns().get(0).toString());
    // The CAST column reports the target type name as its type.
    assertEquals("varchar", q.getColumns().get(0).getType());
    // The multiplication groups first, and printing puts parentheses around each operation.
    assertEquals("(a + (b * 2)) AS s", q.getColumns().get(2).toString());
    // A statement using CONVERT is flagged as needing a rewrite.
    assertTrue(QueryStatement.parse("SELECT CONVERT(int, b) FROM t").needsRewrite());
  }

  @Test
  void insertUpdateDelete() throws Exception {
    QueryStatement i = QueryStatement.parse("INSERT INTO Issues (Summary, ProjectKey) VALUES ('s', @p)");
    assertEquals(SqlCommandType.INSERT, i.getType());
    ColumnExpr c = (ColumnExpr) i.getQuery().getColumns().get(1);
    // The INSERT value @p is stored as a NamedParam on the matching column.
    assertEquals("@p", ((NamedParam) c.getValue()).getName());
    assertEquals("INSERT INTO Issues (Summary, ProjectKey) VALUES ('s', @p)", i.toString());
    QueryStatement u = QueryStatement.parse("UPDATE Issues SET Summary=@Summary,Priority='High' WHERE Id=@Id AND k=@k");
    assertEquals(SqlCommandType.UPDATE, u.getType());
    assertEquals("Issues", u.getFrom().getName());
    // @Summary, @Id and @k make three parameters; 'High' is a literal.
    assertEquals(3, u.getQuery().getNamedParams().size());
    // Printing adds spaces around = and after commas.
    assertEquals("UPDATE Issues SET Summary = @Summary, Priority = 'High' WHERE Id = @Id AND k = @k", u.toString());
    QueryStatement d = QueryStatement.parse("DELETE FROM Issues WHERE Id = 5");
    assertEquals(SqlCommandType.DELETE, d.getType());
    assertEquals("DELETE FROM Issues WHERE Id = 5", d.toString());
  }

  @Test
  void cacheStatements() throws Exception {
    QueryStatement c = QueryStatement.parse("CACHE [Issues_cache] KEEP SCHEMA SCHEMA ONLY DROP EXISTING WITH TRUNCATE SELECT * FROM [Issues]");
    CacheStatement s = c.getCacheStatement();
    assertEquals(SqlCommandType.CACHE, c.getType());
    assertEquals("Issues_cache", s.getName());
    assertEquals("Issues", s.getSelect().getName());
    // With SELECT * and no TOP, hasAll is true and hasTop false.
    assertTrue(s.isSchemaOnly() && s.isDropExisting() && s.isTruncate() && s.hasAll() && !s.hasTop());
    // KEEP SCHEMA is kept as the schema mode text, separate from the SCHEMA ONLY flag.
    assertEquals("KEEP SCHEMA", s.getSchemaMode());
    CacheStatement g = QueryStatement.parse("CACHE t GETDELETED FROM [Issues] WHERE Updated >= '2024-01-01'").getCacheStatement();
    assertTrue(g.isGetDeleted());
    assertTrue(g.getSelect().getWhere() instanceof Comparison);
    QueryStatement r = QueryStatement.parse("REPLICATE Issues");
    assertEquals(SqlCommandType.REPLICATE, r.getType());
    // REPLICATE with only a table name carries no select.
    assertNull(r.getCacheStatement().getSelect());
    CacheStatement k = QueryStatement.parse("CHECKCACHE Issues_cache AGAINST Issues WITH REPAIR").getCacheStatement();
    assertEquals("Issues", k.getAgainst().getName());
    assertTrue(k.isRepair());
    // Each of these forms prints back exactly as written, including the START and END bounds.
    for (String sql : new String[] {"CACHE t GETDELETED FROM Issues WHERE Updated >= '2024-01-01'",
        "REPLICATE Issues_cache SELECT * FROM Issues", "CHECKCACHE c AGAINST Issues WITH REPAIR START '2024-01-01' END '2024-02-01'"})
      assertEquals(sql, QueryStatement.parse(sql).toString());
  }

  @Test
  void severalStatements() throws Exception {
    // The trailing semicolon adds no empty statement, and each text is kept without its separator
    // or surrounding spaces.
    List<QueryStatement> all = QueryStatement.parseAll("SELECT a FROM t; SELECT b FROM u;", ParseOptions.DEFAULT);
    assertEquals(2, all.size());
    assertEquals("SELECT b FROM u", all.get(1).getText());
    // parse accepts a single statement only, so two are rejected.
    assertThrows(QueryException.class, () -> QueryStatement.parse("SELECT a FROM t; SELECT b FROM u"));
  }

  @Test
  void syntaxErrorsNameThePlace() {
    QueryException e = assertThrows(QueryException.class, () -> QueryStatement.parse("SELECT a\nFROM WHERE x = 1"));
    assertEquals("Syntax error at line 2, column 6: expected a name but found 'WHERE'.", e.getMessage());
    e = assertThrows(QueryException.class, () -> QueryStatement.parse("SELECT a FROM t WHERE"));
    // The statement is 21 characters long, so column 22 is just past its end.
    assertTrue(e.getMessage().contains("column 22: expected an expression but found the end of the statement"));
    e = assertThrows(QueryException.class, () -> QueryStatement.parse("SELECT a FROM t WHERE a + 1"));
    // Column 23 is where a + 1 starts, the expression that is not a condition.
    assertTrue(e.getMessage().contains("column 23: expected a condition"));
    e = assertThrows(QueryException.class, () -> QueryStatement.parse("SELECT 'abc FROM t"));
    // Column 8 is the opening quote of 'abc.
    assertTrue(e.getMessage().contains("column 8: unterminated quoted text"));
  }

  @Test
  void joinSourcesAreClosedAndNormalizedKeysFound() throws Exception {
    int[] opened = {0}, closed = {0};
    // Each table read returns two integer rows and counts one opening.
    SourceProvider rows = (t, r) -> {
      opened[0]++;
      return new RowSource(new ColumnInfo[] {new ColumnInfo("v", null, t.getName(), java.sql.Types.INTEGER)}, List.of(new Object[] {1}, new Object[] {2}));
    };
    JoinCursor left = new JoinCursor(rows, 100, 100, -1, -1, new FromClause("a"), JoinType.NONE) {
      @Override
      protected void closeSource(RowSource source) { closed[0]++; }
    };
    // The child joins b to a as RIGHT with no condition, so 2 times 2 gives 4 rows. Both cursors
    // override closeSource to count closes.
    left.setChild(new JoinCursor(rows, 100, 100, -1, -1, new FromClause("b"), JoinType.RIGHT) {
      @Override
      protected void closeSource(RowSource source) { closed[0]++; }
    });
    assertEquals(4, JoinCursor.readAll(left, new PageRequest(new ArrayList<>(), new ParameterSet())).size());
    // Every source opened during readAll must also be closed by the end.
    assertEquals(opened[0], closed[0], "each source read is closed");
    // A key set holding both text and numeric keys still finds the number 100.
    SortedKeySet keys = new SortedKeySet(true);
    keys.addKey(new LiteralValue("1A"));
    keys.addKey(new LiteralValue(100));
    assertTrue(keys.hasKey(new LiteralValue(100)));
  }
}
