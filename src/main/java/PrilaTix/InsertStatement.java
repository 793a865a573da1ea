package PrilaTix;

/** An INSERT INTO t (columns) VALUES (values) statement; each column carries its value. */
public class InsertStatement extends StatementNode {
  public InsertStatement(SourceInfo location) {
    super(location);
  }

  @Override
  public Object clone() {
    InsertStatement s = new InsertStatement(null);
    s.copyFrom(this);
    return s;
  }

  @Override
  public String toString() {
    StringBuilder names = new StringBuilder();
    StringBuilder values = new StringBuilder();
    for (ColumnRef c : columns) {
      if (names.length() > 0) {
        names.append(", ");
        values.append(", ");
      }
      names.append(SqlText.name(c.getName()));
      values.append(((ColumnExpr) c).getValue());
    }
    return "INSERT INTO " + getFrom().toRefString() + " (" + names + ") VALUES (" + values + ")";
  }
}
