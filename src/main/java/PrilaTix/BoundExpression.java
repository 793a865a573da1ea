/*
 * Operand yielding a literal or parameter value taken from the parameter at construction, typed by
 * the value's kind; once bindTable has set a table, its column description also names that table.
 */
package PrilaTix;

import java.sql.Types;

/**
 * A literal or a bound parameter value.
 */
public class BoundExpression extends Operand {
  private final TypedValue value;
  private FromClause table;

  public BoundExpression(NamedParam param, Expression parent, String alias) {
    super(alias);
    this.value = param.getConstantValue();
    this.parent = parent;
  }

  public void bindTable(FromClause table) {
    this.table = table;
  }

  @Override
  protected Value compute(Row row, Value[] args) throws Exception {
    // NULL and BOOLEAN map to their value objects; a NUMBER is passed on as asObject(null),
    // anything else as getValue().
    if (value.getValueType() == SqlKind.NULL)
      return NullValue.INSTANCE;
    if (value.getValueType() == SqlKind.BOOLEAN)
      return BooleanValue.of(value.asBoolean(false));
    return new LiteralValue(value.getValueType() == SqlKind.NUMBER ? value.asObject(null) : value.getValue());
  }

  @Override
  public ColumnInfo describeColumn(int index) {
    ColumnInfo column = super.describeColumn(index);
    // Without a bound table the base description stands; with one, the name and SQL type are kept
    // and the alias and table name are filled in.
    return table == null ? column : new ColumnInfo(column.getName(), alias, table.getName(), column.getSqlType());
  }

  @Override
  protected int getSqlType() {
    // Every NUMBER reports DOUBLE, whatever SQL type the value itself carries.
    return value.getValueType() == SqlKind.NUMBER ? Types.DOUBLE : value.getSqlType();
  }
}
