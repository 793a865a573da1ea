package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression the join cursor evaluates over a row. Over a group row (evaluateGroup) an expression with an index
 * reads the value computed at that position; others are computed from their operands.
 */
public abstract class Expression {
  protected Expression parent;
  protected String alias;
  protected String tableName;
  protected int index = -1;
  protected boolean joinCondition;
  protected boolean groupKey;
  protected boolean distinctKey;
  protected List<Operand> operands;

  protected Expression(String alias, Operand... operands) {
    this.alias = alias;
    if (operands.length > 0) {
      this.operands = new ArrayList<Operand>();
      for (Operand operand : operands)
        add(operand);
    }
  }

  private void add(Operand operand) {
    operands.add(operand);
    operand.parent = this;
  }

  /** The value of this expression from the values of its operands. */
  protected abstract Value compute(Row row, Value[] args) throws Exception;

  public Value evaluate(Row row) throws Exception {
    Value[] args = new Value[operands == null ? 0 : operands.size()];
    for (int i = 0; i < args.length; i++)
      args[i] = operands.get(i).evaluate(row);
    return compute(row, args);
  }

  public Value evaluateGroup(Row row) throws Exception {
    if (index >= 0)
      return row.get(index);
    Value[] args = new Value[operands == null ? 0 : operands.size()];
    for (int i = 0; i < args.length; i++)
      args[i] = operands.get(i).evaluateGroup(row);
    return compute(row, args);
  }

  public void prepare(PageRequest request) throws Exception {
    if (operands != null)
      for (Operand operand : operands)
        operand.prepare(request);
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public boolean isJoinCondition() {
    return joinCondition;
  }

  /** Marks this condition as the ON condition of the joined table. */
  public Expression joinOf(String table) {
    this.joinCondition = true;
    this.tableName = table;
    return this;
  }

  public boolean isGroupKey() {
    return groupKey;
  }

  public boolean isDistinctKey() {
    return distinctKey;
  }

  public boolean isAggregate() {
    return false;
  }

  public String getTableName() {
    return tableName;
  }

  public Expression getParent() {
    return parent;
  }

  public String getAlias() {
    return alias;
  }

  public Expression[] expand() {
    return new Expression[] { this };
  }

  public ColumnInfo describeColumn(int index) {
    return new ColumnInfo(alias == null ? "Column" + (index + 1) : alias, alias, null, getSqlType());
  }

  /** The java.sql.Types code of the values. */
  protected int getSqlType() {
    return java.sql.Types.VARCHAR;
  }

  public Iterable<Operand> getOperands() {
    return operands;
  }

  public void replaceOperand(Operand operand, Expression value) {
    operands.set(operands.indexOf(operand), (Operand) value);
    value.parent = this;
  }
}
