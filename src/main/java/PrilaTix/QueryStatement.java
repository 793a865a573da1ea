package PrilaTix;

import java.util.List;

/** A parsed SQL statement: its kind, its node and its text. */
public class QueryStatement {
  private final QueryStatement source;
  private final StatementNode query;
  private final SqlCommandType type;
  String text;
  boolean hasConvert;

  public QueryStatement(QueryStatement source, StatementNode query, SqlCommandType type) {
    this.source = source;
    this.query = query;
    this.type = type;
  }

  /** Parses one statement. */
  public static QueryStatement parse(String sql) throws QueryException {
    return parse(sql, ParseOptions.DEFAULT);
  }

  public static QueryStatement parse(String sql, ParseOptions options) throws QueryException {
    List<QueryStatement> all = parseAll(sql, options);
    if (all.size() > 1)
      throw new QueryException("SqlParser", "Expected a single statement but found {0}.", all.size());
    // Text with no statement gives an EMPTY statement rather than an error. Two or more statements
    // throw.
    return all.isEmpty() ? empty() : all.get(0);
  }

  /** Parses the statements separated by ';'. */
  public static List<QueryStatement> parseAll(String sql, ParseOptions options) throws QueryException {
    return new SqlParser(sql, options).parseStatements();
  }

  public static QueryStatement empty() {
    return new QueryStatement(null, null, SqlCommandType.EMPTY);
  }

  /**
   * True for empty() and for any statement built without a node.
   */
  public boolean isEmpty() {
    return query == null;
  }

  public SqlCommandType getType() {
    return type;
  }

  public StatementNode getQuery() {
    return query;
  }

  /** The table the statement acts on (for a cache statement, the cache table). */
  public FromClause getFrom() {
    return query == null ? null : query.getFrom();
  }

  public String getTableName() {
    return query == null ? null : query.getTableName();
  }

  /** The cache statement (CACHE, REPLICATE, CHECKCACHE), or null. */
  public CacheStatement getCacheStatement() {
    return query instanceof CacheStatement ? (CacheStatement) query : null;
  }

  /** The statement this one was rebuilt from; itself when it was parsed. */
  public QueryStatement getSource() {
    // Callers can follow this to the parsed statement without checking for null.
    return source != null ? source : this;
  }

  /** The statement calls CONVERT, which the CAST rewriter turns into CAST. */
  public boolean needsRewrite() {
    return hasConvert;
  }

  public String getText() {
    // Falls back to rendering the node when no text was kept; an empty statement gives "".
    return text != null ? text : toString();
  }

  @Override
  public String toString() {
    return query == null ? "" : query.toString();
  }
}
