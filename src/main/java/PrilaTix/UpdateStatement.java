package PrilaTix;

/** An UPDATE t SET c = v, ... [WHERE ...] statement; each column carries its value. */
public class UpdateStatement extends StatementNode {
  public UpdateStatement(SourceInfo location) {
    super(location);
  }

  @Override
  public Object clone() {
    UpdateStatement s = new UpdateStatement(null);
    s.copyFrom(this);
    return s;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("UPDATE ").append(getFrom().toRefString()).append(" SET ");
    for (int i = 0; i < columns.size(); i++) {
      ColumnExpr c = (ColumnExpr) columns.get(i);
      sb.append(i > 0 ? ", " : "").append(SqlText.name(c.getName())).append(" = ").append(c.getValue());
    }
    return where == null ? sb.toString() : sb.append(" WHERE ").append(where).toString();
  }
}
