package PrilaTix;

/** Writes statements as SQL text of a dialect (the driver's own unless another is appended). */
public class SqlDialect {
  private final StringBuilder sql = new StringBuilder();
  private SqlDialect base;

  public static SqlDialect getInstance() {
    return new SqlDialect();
  }

  /** The dialect of a name; the driver writes one dialect, its own, whatever the name (unset by default). */
  public static SqlDialect forName(Object name) {
    // The name is ignored, and every call returns a new instance.
    return getInstance();
  }

  /** A statement node as SQL text. */
  public String toSql(StatementNode node) {
    return node.toString();
  }

  /** Writes what follows in the dialect given. */
  public void append(SqlDialect dialect) {
    this.base = dialect;
  }

  public void append(QueryStatement statement) {
    this.sql.append(translate(statement));
  }

  public String translate(QueryStatement statement) {
    // The statement is delegated to a base other than this one, so a dialect appended to itself
    // does not recurse. Without a base, the statement text is returned as is.
    return (this.base != null && this.base != this) ? this.base.translate(statement) : statement.getText();
  }

  public String toSql() {
    return this.sql.toString();
  }

  /** The SQL text of a statement node. */
  public String toSql(Object node) {
    return String.valueOf(node);
  }

  /** Quotes names in the driver's SQL. */
  public static final SqlDialect quoter = new SqlDialect();

  public String quote(String name) {
    // A closing bracket is doubled, so a]b becomes [a]]b].
    return "[" + name.replace("]", "]]") + "]";
  }

  /** The statement as SQL of a JDBC database: bracketed names and aliases (Max, Count: reserved in Derby) become quoted ones; a CAST's type stays as written. */
  public String render(QueryStatement statement) {
    // Brackets first become double quotes, so [Max] becomes "Max". A CAST(... AS type) is matched
    // first and kept verbatim, so its type stays bare, while AS Count becomes AS "Count". The CAST
    // match allows one level of nested parentheses.
    return java.util.regex.Pattern.compile("(?i)\\bCAST\\s*\\((?:[^()]|\\([^()]*\\))*?\\sAS\\s+\\w+|\\bAS (\\w+)")
        .matcher(statement.getText().replaceAll("\\[([^\\]]*)\\]", "\"$1\""))
        .replaceAll(m -> m.group(1) == null ? java.util.regex.Matcher.quoteReplacement(m.group()) : "AS \"" + m.group(1) + "\"");
  }
}
