package PrilaTix;

/** Writes statements as SQL text of a dialect (the driver's own unless another is appended). */
public class SqlDialect {
  private final StringBuilder sql = new StringBuilder();
  private SqlDialect base;

  public static SqlDialect getInstance() {
    return new SqlDialect();
  }

  /** Writes what follows in the dialect given. */
  public void append(SqlDialect dialect) {
    this.base = dialect;
  }

  public void append(QueryStatement statement) {
    this.sql.append(translate(statement));
  }

  public String translate(QueryStatement statement) {
    return (this.base != null && this.base != this) ? this.base.translate(statement) : statement.getText();
  }

  public String toSql() {
    return this.sql.toString();
  }

  /** The SQL text of a statement node. */
  public String toSql(Object node) {
    return String.valueOf(node);
  }
}
