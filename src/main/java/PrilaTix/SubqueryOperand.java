package PrilaTix;

import java.util.List;

/**
 * A subquery in a condition or as a value: EXISTS, IN / NOT IN (the operand's value in the subquery's first
 * column) or a scalar value. The subquery runs once, when the statement is prepared.
 */
public class SubqueryOperand extends Operand {
  private final String kind;
  private final QueryPlan plan;
  private List<Row> rows;
  private final SortedKeySet keys = new SortedKeySet(false);

  public SubqueryOperand(String kind, QueryPlan plan, String alias, Operand... value) {
    super(alias, value);
    this.kind = kind.toUpperCase();
    this.plan = plan;
  }

  @Override
  public void prepare(PageRequest request) throws Exception {
    super.prepare(request);
    rows = plan.run(null);
    for (Row row : rows)
      keys.addKey(row.get(0));
  }

  @Override
  protected Value compute(Row row, Value[] args) {
    switch (kind) {
      case "EXISTS":
        return BooleanValue.of(!rows.isEmpty());
      case "IN":
        return BooleanValue.of(!args[0].isNull() && keys.hasKey(args[0]));
      case "NOT IN":
        return BooleanValue.of(!args[0].isNull() && !keys.hasKey(args[0]));
      default:
        return rows.isEmpty() ? NullValue.INSTANCE : rows.get(0).get(0);
    }
  }
}
