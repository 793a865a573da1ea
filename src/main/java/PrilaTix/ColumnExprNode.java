package PrilaTix;

/** The node of a column reference of the statement (a plain column, * or t.*). */
public class ColumnExprNode extends ColumnNode {
  public ColumnExprNode(ColumnRef clause, QueryNode parent, String sourceName) {
    super(clause, parent, sourceName);
  }
}
