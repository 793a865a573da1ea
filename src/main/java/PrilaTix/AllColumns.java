/*
 * The select star, a ColumnExpr named "*" for an optional table.
 */
package PrilaTix;

/** The select item * or t.*. */
public class AllColumns extends ColumnExpr {
  public AllColumns(TableRef table) {
    super(table, "*", null);
  }

  @Override
  public Object clone() {
    // copyFrom carries over this expression's remaining state.
    AllColumns c = new AllColumns(table);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    return qualified("*");
  }
}
