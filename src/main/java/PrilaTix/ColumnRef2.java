package PrilaTix;

/** A select item: a column or an expression, with an optional table qualifier and alias. */
public class ColumnRef2 extends ColumnExpr {
  private AbstractCryptoState valueExpr;

  public ColumnRef2(String name, AbstractCryptoState expr) {
    this(null, name, null, expr);
  }

  public ColumnRef2(String name, String alias, AbstractCryptoState expr) {
    this(null, name, alias, expr);
  }

  public ColumnRef2(TableRef table, String name, AbstractCryptoState expr) {
    this(table, name, null, expr);
  }

  public ColumnRef2(TableRef table, String name, String alias, AbstractCryptoState expr) {
    super(table, name, alias);
    this.valueExpr = expr;
  }

  @Override
  public AbstractCryptoState getValueExpr() {
    return valueExpr;
  }

  @Override
  public String getType() {
    return valueExpr instanceof ColumnRef ? ((ColumnRef) valueExpr).getType() : null;
  }

  @Override
  protected void copyFrom(AbstractCryptoState source) {
    super.copyFrom(source);
    this.valueExpr = ((ColumnRef2) source).valueExpr;
  }

  @Override
  public Object clone() {
    ColumnRef2 c = new ColumnRef2(name, valueExpr);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    return valueExpr == null ? super.toString() : aliased(valueExpr.toString());
  }
}
