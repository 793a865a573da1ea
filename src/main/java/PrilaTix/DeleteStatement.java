/*
 * Prints a DELETE over the FROM table, adding WHERE only when a condition is set; clone carries
 * state over through copyFrom.
 */
package PrilaTix;

/** A DELETE FROM t [WHERE ...] statement. */
public class DeleteStatement extends StatementNode {
  public DeleteStatement(SourceInfo location) {
    super(location);
  }

  @Override
  public Object clone() {
    DeleteStatement s = new DeleteStatement(null);
    s.copyFrom(this);
    return s;
  }

  @Override
  public String toString() {
    String s = "DELETE FROM " + getFrom().toRefString();
    return where == null ? s : s + " WHERE " + where;
  }
}
