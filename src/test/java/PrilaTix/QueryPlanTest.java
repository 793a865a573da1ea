package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class QueryPlanTest {
  private final Map<String, RowSource> tables = new HashMap<String, RowSource>();
  private final SourceProvider provider = (table, request) -> {
    RowSource s = tables.get(table.getName());
    return new RowSource(s.getColumns(), s.rows());
  };

  private void table(String name, String column, Object... values) {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Object v : values)
      rows.add(new Object[] { v });
    tables.put(name, new RowSource(new ColumnInfo[] { new ColumnInfo(column, null, name, 4) }, rows));
  }

  private static ColumnOperand col(String table, String name) {
    return new ColumnOperand(table, name, null);
  }

  private static String text(List<Row> rows) {
    StringBuilder b = new StringBuilder();
    for (Row row : rows) {
      List<Object> values = new ArrayList<Object>();
      for (Value v : row)
        values.add(v.getValue());
      b.append(values);
    }
    return b.toString();
  }

  private String join(JoinType type, boolean on, int limit, int offset) throws Exception {
    table("l", "a", 1, 2, 3);
    table("r", "b", 2, 3, 4);
    QueryPlan plan = new QueryPlan(provider).select(col("l", "a")).select(col("r", "b"))
        .from(new FromClause("l"), null, null)
        .from(new FromClause("r"), type, on ? new OperatorExpression("=", null, col("l", "a"), col("r", "b")) : null)
        .limit(limit, offset);
    return text(plan.run(null));
  }

  @Test
  void joinsGiveTheirRows() throws Exception {
    assertEquals("[2, 2][3, 3]", join(JoinType.INNER, true, -1, -1));
    assertEquals("[2, 2][3, 3][1, null]", join(JoinType.LEFT, true, -1, -1));
    assertEquals("[2, 2][3, 3][null, 4]", join(JoinType.RIGHT, true, -1, -1));
    assertEquals("[2, 2][3, 3][1, null][null, 4]", join(JoinType.FULL, true, -1, -1));
    assertEquals(9, join(JoinType.CROSS, false, -1, -1).split("\\]").length);
  }

  @Test
  void limitAndOffsetApplyAfterTheJoin() throws Exception {
    assertEquals("[1, 3][1, 4]", join(JoinType.CROSS, false, 2, 1));
    assertEquals("[3, 3]", join(JoinType.INNER, true, -1, 1));
  }

  @Test
  void countOverNoRowsGivesOneRowWithZero() throws Exception {
    table("e", "a");
    QueryPlan plan = new QueryPlan(provider).from(new FromClause("e"), null, null)
        .select(new AggregateExpression("COUNT", false, "n")).select(new AggregateExpression("MIN", false, "m", col(null, "a")));
    assertEquals("[0, null]", text(plan.run(null)));
  }

  @Test
  void groupsFilteredByHavingAndOrderedByOrdinal() throws Exception {
    table("t", "k", "A", "B", "B", "C", "C", "C");
    AggregateExpression count = new AggregateExpression("COUNT", false, null);
    QueryPlan plan = new QueryPlan(provider).from(new FromClause("t"), null, null)
        .select(col(null, "k")).select(new AggregateExpression("COUNT", false, "n")).groupBy(col(null, "k"))
        .having(new OperatorExpression(">", null, count, new AggregateExpression("MIN", false, null, new OperatorExpression("NEG", null, new AggregateExpression("COUNT", false, null)))))
        .orderBy(2, false);
    assertEquals("[C, 3][B, 2][A, 1]", text(plan.run(null)));
  }

  @Test
  void distinctAndOrderByExpressionNotSelected() throws Exception {
    table("t", "k", 3, 1, 2, 3, 1);
    QueryPlan plan = new QueryPlan(provider).from(new FromClause("t"), null, null)
        .select(col(null, "k")).distinct().orderBy(new OperatorExpression("NEG", null, col(null, "k")), true);
    assertEquals("[3][2][1]", text(plan.run(null)));
  }

  @Test
  void inSubqueryAndExists() throws Exception {
    table("l", "a", 1, 2, 3);
    table("r", "b", 2, 3, 4);
    QueryPlan inner = new QueryPlan(provider).from(new FromClause("r"), null, null).select(col(null, "b"));
    QueryPlan plan = new QueryPlan(provider).from(new FromClause("l"), null, null).select(col(null, "a"))
        .where(new SubqueryOperand("NOT IN", inner, null, col(null, "a")));
    assertEquals("[1]", text(plan.run(null)));
    QueryPlan none = new QueryPlan(provider).from(new FromClause("r"), null, null).select(col(null, "b"))
        .where(new OperatorExpression("=", null, col(null, "b"), col(null, "b")).joinOf("x"));
    assertEquals("[2][3][4]", text(none.run(null)));
  }

  @Test
  void unknownAndAmbiguousColumnsGiveTheirErrors() {
    table("l", "a", 1);
    table("r", "a", 2);
    QueryPlan plan = new QueryPlan(provider).from(new FromClause("l"), null, null)
        .from(new FromClause("r"), JoinType.CROSS, null).select(col(null, "a"));
    assertEquals("Column 'a' was specified multiple times.", assertThrows(QueryException.class, () -> plan.run(null)).getMessage());
    QueryPlan bad = new QueryPlan(provider).from(new FromClause("l"), null, null).select(col("l", "zz"));
    assertEquals("Unknown column name 'l.zz'.", assertThrows(QueryException.class, () -> bad.run(null)).getMessage());
  }
}
