/*
 * Select-list column that carries the expression it stands for. Every constructor funnels into the
 * four-argument one, which hands table, name and alias to ColumnExpr and keeps the expression that
 * getType, clone and toString read.
 */
package PrilaTix;

/** A select item: a column or an expression, with an optional table qualifier and alias. */
public class ColumnRef2 extends ColumnExpr {
  private AbstractSqlExpression valueExpr;

  public ColumnRef2(String name, AbstractSqlExpression expr) {
    this(null, name, null, expr);
  }

  public ColumnRef2(String name, String alias, AbstractSqlExpression expr) {
    this(null, name, alias, expr);
  }

  public ColumnRef2(TableRef table, String name, AbstractSqlExpression expr) {
    this(table, name, null, expr);
  }

  public ColumnRef2(TableRef table, String name, String alias, AbstractSqlExpression expr) {
    super(table, name, alias);
    this.valueExpr = expr;
  }

  @Override
  public AbstractSqlExpression getValueExpr() {
    return valueExpr;
  }

  @Override
  public String getType() {
    // A type is known only when the expression is itself a plain ColumnRef; any computed
    // expression gives null.
    return valueExpr instanceof ColumnRef ? ((ColumnRef) valueExpr).getType() : null;
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    super.copyFrom(source);
    this.valueExpr = ((ColumnRef2) source).valueExpr;
  }

  @Override
  public Object clone() {
    // The two-argument constructor only seeds the object; copyFrom then fills in the rest from
    // this, with the expression shared rather than copied.
    ColumnRef2 c = new ColumnRef2(name, valueExpr);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    // With no expression it prints as a plain column; otherwise it prints the expression's text
    // passed through aliased.
    return valueExpr == null ? super.toString() : aliased(valueExpr.toString());
  }
}
