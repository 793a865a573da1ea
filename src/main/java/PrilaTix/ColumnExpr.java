/*
 * A column reference that may carry a value to assign. clone builds a bare instance and fills in
 * the table, name, alias, bound expression and value through copyFrom. toString prints the quoted
 * name, qualified by the table and followed by any alias.
 */
package PrilaTix;

/** A plain column, optionally with the value assigned to it (INSERT, UPDATE). */
public class ColumnExpr extends ColumnRef {
  protected AbstractSqlExpression value;

  public ColumnExpr(String name) {
    super(null, name, null);
  }

  public ColumnExpr(String name, AbstractSqlExpression value) {
    super(null, name, null);
    this.value = value;
  }

  public ColumnExpr(TableRef table, String name, String alias) {
    super(table, name, alias);
  }

  public AbstractSqlExpression getValue() {
    return value;
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    super.copyFrom(source);
    this.value = ((ColumnExpr) source).value;
  }

  @Override
  public Object clone() {
    ColumnExpr c = new ColumnExpr(name);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    // An unqualified name made only of digits, such as 2, is printed as it is, unquoted.
    if (table == null && name.matches("[0-9]+")) return name;
    return aliased(qualified(SqlText.name(name)));
  }
}
