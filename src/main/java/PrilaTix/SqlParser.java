/*
 * Turns SQL text into statement nodes. The constructor tokenizes the whole text into a list that
 * ends with an END token, and recursive descent then walks that list with one index. Conditions
 * bind from loosest to tightest as OR, AND, NOT, predicate, then expressions as + - ||, * / %,
 * unary sign and primary, all left-associative. parseStatements splits the text at ';', and gives
 * each statement its source text, the parameters it used and whether it calls CONVERT. Each error
 * is a QueryException that gives the line and column.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Recursive descent parser of the driver's SQL into the statement node model. */
class SqlParser {
  /**
   * WORD is an unquoted identifier or keyword, NAME a quoted identifier, and END the sentinel that
   * closes the token list.
   */
  private static final int END = 0, WORD = 1, NAME = 2, STRING = 3, NUMBER = 4, PARAM = 5, SYMBOL = 6;

  private static class Token {
    final int type;
    final String text;
    /**
     * Character offset in sql; it places error messages and cuts out statement and select-item
     * text.
     */
    final int pos;

    Token(int type, String text, int pos) {
      this.type = type;
      this.text = text;
      this.pos = pos;
    }
  }

  private final String sql;
  private final ParseOptions options;
  private final List<Token> tokens = new ArrayList<Token>();
  /**
   * Cursor into tokens; only next, accept and explicit increments move it.
   */
  private int index;
  /**
   * Reset for each statement by parseStatements, and filled by param as parameters are read.
   */
  private ColumnList<NamedParam> params;
  private boolean hasConvert;

  SqlParser(String sql, ParseOptions options) throws QueryException {
    // Null text tokenizes to END alone, which parseStatements reads as no statements.
    this.sql = sql == null ? "" : sql;
    this.options = options == null ? ParseOptions.DEFAULT : options;
    // Lexing errors (an unterminated comment or quote, a stray character) surface here, so a
    // parser is never built over bad text.
    tokenize();
  }

  // ---- lexer ----

  private void tokenize() throws QueryException {
    int i = 0, n = sql.length();
    while (i < n) {
      char c = sql.charAt(i);
      if (Character.isWhitespace(c)) {
        // A '--' comment runs to the newline; the newline itself is then skipped as whitespace.
        i++;
      } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
        while (i < n && sql.charAt(i) != '\n') i++;
      } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
        int e = sql.indexOf("*/", i + 2);
        if (e < 0) throw error(i, "unterminated comment");
        i = e + 2;
      } else if (c == '\'') {
        int start = i;
        StringBuilder sb = new StringBuilder();
        i = quoted(i, '\'', sb);
        tokens.add(new Token(STRING, sb.toString(), start));
      } else if (c == '[' || c == '`' || (c == '"' && options.quotedIdentifiers)) {
        int start = i;
        StringBuilder sb = new StringBuilder();
        // A '[' name closes at ']'; a backtick or double quote closes at the same character.
        i = quoted(i, c == '[' ? ']' : c, sb);
        tokens.add(new Token(NAME, sb.toString(), start));
      } else if (c == '"') {
        // When quotedIdentifiers is off, "text" is a string literal, just like 'text'.
        int start = i;
        StringBuilder sb = new StringBuilder();
        i = quoted(i, '"', sb);
        tokens.add(new Token(STRING, sb.toString(), start));
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
        // Digits and dots are read as one run, then an optional exponent with a sign: "12.5E+3"
        // gives the run "12.5", then E, +, 3. A '.' followed by a digit starts a number, so ".5"
        // is numeric.
        int start = i;
        while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) i++;
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
          i++;
          if (i < n && (sql.charAt(i) == '+' || sql.charAt(i) == '-')) i++;
          while (i < n && Character.isDigit(sql.charAt(i))) i++;
        }
        tokens.add(new Token(NUMBER, sql.substring(start, i), start));
      } else if (c == '@' || c == ':') {
        // '@name' and ':name' both become "@name" (":id" gives "@id"), so later code sees one
        // spelling; a bare '@' or ':' is an error.
        int start = i++;
        while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '@')) i++;
        if (i == start + 1) throw error(start, "a parameter name is missing after '" + c + "'");
        tokens.add(new Token(PARAM, "@" + sql.substring(start + 1, i), start));
      } else if (c == '?') {
        // A '?' stays as "?", a positional parameter.
        tokens.add(new Token(PARAM, "?", i++));
      } else if (Character.isLetter(c) || c == '_' || c == '#' || c == '$') {
        int start = i;
        while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_#$".indexOf(sql.charAt(i)) >= 0)) i++;
        tokens.add(new Token(WORD, sql.substring(start, i), start));
      } else {
        String two = i + 1 < n ? sql.substring(i, i + 2) : "";
        // Two-character operators are tried before single characters, so "<=" is not split into
        // '<' and '='; "!=" is stored as "<>", so the parser only has to handle "<>".
        if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("||")) {
          tokens.add(new Token(SYMBOL, two.equals("!=") ? "<>" : two, i));
          i += 2;
        } else if ("=<>,().*+-/%;".indexOf(c) >= 0) {
          // '.' is a symbol here unless a digit follows it, which is how qualified names such as
          // t.col split.
          tokens.add(new Token(SYMBOL, String.valueOf(c), i++));
        } else {
          throw error(i, "unexpected character '" + c + "'");
        }
      }
    }
    // The END sentinel sits at offset n: next never moves past it and peek(ahead) clamps to it, so
    // lookahead never runs off the list.
    tokens.add(new Token(END, "", n));
  }

  /**
   * Reads from the opening quote; a doubled closing character stands for the character itself
   * ('it''s' gives it's). Returns the index just after the closing quote, and the error points at
   * the opening one.
   */
  private int quoted(int i, char close, StringBuilder sb) throws QueryException {
    int start = i++;
    while (i < sql.length()) {
      char c = sql.charAt(i++);
      if (c == close) {
        if (i < sql.length() && sql.charAt(i) == close) {
          sb.append(c);
          i++;
        } else {
          return i;
        }
      } else {
        sb.append(c);
      }
    }
    throw error(start, "unterminated quoted text");
  }

  // ---- token helpers ----

  private Token peek() {
    return tokens.get(index);
  }

  private Token peek(int ahead) {
    // Lookahead past the end yields the END token rather than an index error.
    return tokens.get(Math.min(index + ahead, tokens.size() - 1));
  }

  private Token next() {
    Token t = tokens.get(index);
    // Staying on END lets callers keep calling next and peek after input runs out.
    if (t.type != END) index++;
    return t;
  }

  private boolean isWord(Token t, String word) {
    // Keywords match in any case: "select" and "SELECT" are the same.
    return t.type == WORD && t.text.equalsIgnoreCase(word);
  }

  private boolean isWord(String word) {
    return isWord(peek(), word);
  }

  private boolean isSymbol(String s) {
    return peek().type == SYMBOL && peek().text.equals(s);
  }

  private boolean acceptWord(String word) {
    if (!isWord(word)) return false;
    index++;
    return true;
  }

  private boolean acceptSymbol(String s) {
    if (!isSymbol(s)) return false;
    index++;
    return true;
  }

  private void expectWord(String word) throws QueryException {
    if (!acceptWord(word)) throw unexpected(word);
  }

  private void expectSymbol(String s) throws QueryException {
    if (!acceptSymbol(s)) throw unexpected("'" + s + "'");
  }

  private QueryException unexpected(String expected) {
    Token t = peek();
    // The message names the expected item and the token found, e.g. "expected ')' but found
    // 'FROM'".
    String found = t.type == END ? "the end of the statement" : "'" + t.text + "'";
    return error(t.pos, "expected " + expected + " but found " + found);
  }

  private QueryException error(int pos, String message) {
    int line = 1, col = 1;
    for (int i = 0; i < pos && i < sql.length(); i++) {
      if (sql.charAt(i) == '\n') {
        line++;
        col = 1;
      } else {
        col++;
      }
    }
    String text = "Syntax error at line " + line + ", column " + col + ": " + message + ".";
    return new QueryException("SqlParser", text);
  }

  private ParserState here() {
    // Records the offset of the current token as where the node starts.
    return new ParserState(new ParserState.Context(null, 0), peek().pos);
  }

  /** An identifier: a plain word that is not a keyword, or a quoted name. */
  private boolean isName(Token t) {
    // A word listed in SqlText.KEYWORDS (compared in upper case) only counts as a name when
    // quoted, e.g. [Order].
    return t.type == NAME || (t.type == WORD && !SqlText.KEYWORDS.contains(t.text.toUpperCase()));
  }

  private String name() throws QueryException {
    if (!isName(peek())) throw unexpected("a name");
    return next().text;
  }

  /** A name after a '.', where keywords are names too. */
  private String partName() throws QueryException {
    // After a dot, keywords are accepted too, so t.Order reads as a column.
    if (peek().type != NAME && peek().type != WORD) throw unexpected("a name");
    return next().text;
  }

  // ---- statements ----

  List<QueryStatement> parseStatements() throws QueryException {
    List<QueryStatement> list = new ArrayList<QueryStatement>();
    while (peek().type != END) {
      // Empty statements such as ";;" are skipped, and this also eats the ';' left after the
      // previous statement.
      if (acceptSymbol(";")) continue;
      int start = peek().pos;
      // Parameters and the CONVERT flag belong to one statement, so they are reset before each
      // one.
      params = new ColumnList<NamedParam>();
      hasConvert = false;
      QueryStatement stmt = statement();
      // Anything after a complete statement other than ';' or the end is an error, e.g. "SELECT 1
      // 2".
      if (!isSymbol(";") && peek().type != END) throw unexpected("';' or the end of the statement");
      // The text runs from the first token to the ';' or the end of the input, trimmed; "SELECT 1;
      // SELECT 2" gives "SELECT 1" and "SELECT 2".
      stmt.text = sql.substring(start, peek().pos).trim();
      stmt.hasConvert = hasConvert;
      stmt.getQuery().namedParams = params;
      list.add(stmt);
    }
    return list;
  }

  private QueryStatement statement() throws QueryException {
    // SELECT is left for select() to consume, because select() also parses subqueries that start
    // with it.
    if (isWord("SELECT")) return new QueryStatement(null, select(), SqlCommandType.SELECT);
    if (acceptWord("INSERT")) return new QueryStatement(null, insert(), SqlCommandType.INSERT);
    if (acceptWord("UPDATE")) return new QueryStatement(null, update(), SqlCommandType.UPDATE);
    if (acceptWord("DELETE")) return new QueryStatement(null, delete(), SqlCommandType.DELETE);
    // These keywords are matched by the enum constant names.
    for (SqlCommandType kind : new SqlCommandType[] {SqlCommandType.CACHE, SqlCommandType.REPLICATE, SqlCommandType.CHECKCACHE}) {
      if (acceptWord(kind.toString())) return new QueryStatement(null, cache(kind), kind);
    }
    throw unexpected("SELECT, INSERT, UPDATE, DELETE, CACHE, REPLICATE or CHECKCACHE");
  }

  private SelectQuery select() throws QueryException {
    SelectQuery q = new SelectQuery(here());
    q.options = options;
    // The clauses have to come in the fixed order shown; a WHERE after ORDER BY is left unread,
    // and parseStatements then rejects it.
    expectWord("SELECT");
    q.distinct = acceptWord("DISTINCT");
    // ALL is accepted and ignored, but only when DISTINCT is absent.
    if (!q.distinct) acceptWord("ALL");
    // TOP takes only a literal whole number, unlike LIMIT and OFFSET, which also take parameters.
    if (acceptWord("TOP")) q.top = integer();
    do {
      q.columns.add(selectItem());
    } while (acceptSymbol(","));
    if (acceptWord("FROM")) fromList(q.tables);
    if (acceptWord("WHERE")) q.where = condition();
    if (acceptWord("GROUP")) {
      expectWord("BY");
      do {
        q.groupBy.add(expression());
      } while (acceptSymbol(","));
    }
    if (acceptWord("HAVING")) q.having = condition();
    if (acceptWord("ORDER")) {
      expectWord("BY");
      do {
        // A number in ORDER BY becomes a ColumnExpr named by its digits (ORDER BY 2 gives the name
        // "2"), not a numeric literal.
        AbstractSqlExpression e = peek().type == NUMBER ? new ColumnExpr(next().text) : expression();
        boolean desc = acceptWord("DESC");
        if (!desc) acceptWord("ASC");
        q.orderBy.add(new OrderItem(e, desc));
      } while (acceptSymbol(","));
    }
    if (acceptWord("LIMIT")) q.limit = countValue();
    if (acceptWord("OFFSET")) {
      q.offset = countValue();
      // OFFSET n may be followed by ROWS or ROW, and both are ignored.
      if (!acceptWord("ROWS")) acceptWord("ROW");
    }
    return q;
  }

  private NamedParam countValue() throws QueryException {
    // A parameter is recorded in params like any other; a literal becomes a NUMBER value.
    if (peek().type == PARAM) return param(next());
    return new NamedParam(SqlKind.NUMBER, String.valueOf(integer()));
  }

  private int integer() throws QueryException {
    // Only plain digits pass, so "1.5", "1e3" and "-1" are rejected.
    if (peek().type != NUMBER || !peek().text.matches("[0-9]+")) throw unexpected("a whole number");
    return Integer.parseInt(next().text);
  }

  private NamedParam param(Token t) {
    // Each occurrence is passed to params.add as it is read.
    NamedParam p = new NamedParam(t.text);
    params.add(p);
    return p;
  }

  private ColumnRef selectItem() throws QueryException {
    // A bare '*' has no table; t.* comes back from expression() as AllColumns and takes no alias.
    if (acceptSymbol("*")) return new AllColumns(null);
    int start = peek().pos;
    AbstractSqlExpression e = expression();
    if (e instanceof AllColumns) return (ColumnRef) e;
    String alias = alias();
    if (e instanceof FunctionCall) {
      FunctionCall f = (FunctionCall) e;
      // A function call is rebuilt so that it carries the alias.
      return new FunctionCall(f.getName(), alias, f.getArguments());
    }
    if (e instanceof ColumnExpr) {
      ColumnExpr c = (ColumnExpr) e;
      return new ColumnRef2(c.getTable(), c.getName(), alias, null);
    }
    // Any other expression is named by its source text, from its first token up to the next unread
    // token; "a + 1 FROM t" gives "a + 1".
    return new ColumnRef2(sql.substring(start, lastEnd()).trim(), alias, e);
  }

  private int lastEnd() {
    // The offset just past the last consumed token: the next token's start, or the text length at
    // END.
    return index == 0 ? 0 : (peek().type == END ? sql.length() : peek().pos);
  }

  private String alias() throws QueryException {
    // After AS a quoted string or a name is the alias. Without AS, only a name or string counts,
    // so a keyword such as FROM ends the item.
    if (acceptWord("AS")) {
      if (peek().type == STRING) return next().text;
      return name();
    }
    if (isName(peek()) || peek().type == STRING) return next().text;
    return null;
  }

  private void fromList(ColumnList<TableRef> tables) throws QueryException {
    do {
      FromClause t = tableRef();
      // position records the table's place in the FROM list, in order of appearance.
      t.position = tables.size();
      tables.add(t);
      // Joins hang off this table before the next comma-separated table is read.
      joins(t);
    } while (acceptSymbol(","));
  }

  private void joins(TableRef left) throws QueryException {
    while (true) {
      JoinType type;
      if (acceptWord("JOIN")) {
        // A bare JOIN is an INNER join.
        type = JoinType.INNER;
      } else if (isWord("INNER") || isWord("CROSS") || isWord("LEFT") || isWord("RIGHT") || isWord("FULL")) {
        // The keyword, upper-cased, is the JoinType constant name; OUTER may follow and is
        // ignored.
        type = JoinType.valueOf(next().text.toUpperCase());
        acceptWord("OUTER");
        expectWord("JOIN");
      } else {
        return;
      }
      FromClause target = tableRef();
      Condition on = null;
      // CROSS joins take no ON; every other join type requires ON and a condition.
      if (type != JoinType.CROSS) {
        expectWord("ON");
        on = condition();
      }
      // Joins chain through next, so in "a JOIN b ON .. JOIN c ON .." a leads to b and b leads to
      // c.
      left.next = new JoinClause(type, target, on);
      left = target;
    }
  }

  private FromClause tableRef() throws QueryException {
    FromClause t;
    // A parenthesized SELECT is a derived table, and it must have an alias.
    if (isSymbol("(")) {
      index++;
      SelectQuery sub = select();
      expectSymbol(")");
      t = new FromClause((String) null);
      t.subquery = sub;
    } else {
      t = new FromClause(qualifiedName());
    }
    String alias = alias();
    if (alias != null) t.alias = alias;
    else if (t.subquery != null) throw unexpected("an alias for the derived table");
    return t;
  }

  /** [catalog.][schema.]table */
  private TableRef qualifiedName() throws QueryException {
    List<String> parts = new ArrayList<String>();
    parts.add(name());
    while (acceptSymbol(".")) parts.add(partName());
    // Four or more parts are an error.
    if (parts.size() > 3) throw error(peek().pos, "a table name has at most three parts");
    while (parts.size() < 3) parts.add(0, null);
    return new TableRef(parts.get(0), parts.get(1), parts.get(2));
  }

  private InsertStatement insert() throws QueryException {
    InsertStatement s = new InsertStatement(here());
    expectWord("INTO");
    s.setFrom(qualifiedName());
    List<String> names = new ArrayList<String>();
    expectSymbol("(");
    do {
      names.add(name());
    } while (acceptSymbol(","));
    expectSymbol(")");
    expectWord("VALUES");
    expectSymbol("(");
    // One value is read per named column, so the counts must match; "(a, b) VALUES (1)" fails on
    // the expected ','. Only one VALUES row is read.
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) expectSymbol(",");
      s.columns.add(new ColumnExpr(names.get(i), expression()));
    }
    expectSymbol(")");
    return s;
  }

  private UpdateStatement update() throws QueryException {
    UpdateStatement s = new UpdateStatement(here());
    s.setFrom(qualifiedName());
    expectWord("SET");
    do {
      String column = name();
      expectSymbol("=");
      // Each assignment pairs the column name with its new value expression.
      s.columns.add(new ColumnExpr(column, expression()));
    } while (acceptSymbol(","));
    if (acceptWord("WHERE")) s.where = condition();
    return s;
  }

  private DeleteStatement delete() throws QueryException {
    DeleteStatement s = new DeleteStatement(here());
    expectWord("FROM");
    s.setFrom(qualifiedName());
    if (acceptWord("WHERE")) s.where = condition();
    return s;
  }

  private CacheStatement cache(SqlCommandType kind) throws QueryException {
    CacheStatement c = new CacheStatement(kind, here());
    // Transaction forms are only read for CACHE and end the statement; the id is optional.
    if (kind == SqlCommandType.CACHE && (isWord("BEGIN") || isWord("COMMIT") || isWord("ROLLBACK"))) {
      c.transaction = next().text.toUpperCase(); // CACHE BEGIN|COMMIT|ROLLBACK TRANSACTION [id]
      expectWord("TRANSACTION");
      if (!isSymbol(";") && peek().type != END) c.transactionId = name();
      return c;
    }
    if (kind == SqlCommandType.CACHE) acceptWord("TEMP"); // UseTempTable: rows staged in a temp table, the same cache table
    c.setFrom(qualifiedName());
    // CHECKCACHE options are read in the fixed order AGAINST, WITH REPAIR, START 'text', END
    // 'text', and each one is optional.
    if (kind == SqlCommandType.CHECKCACHE) {
      if (acceptWord("AGAINST")) c.against = qualifiedName();
      if (acceptWord("WITH")) {
        expectWord("REPAIR");
        c.repair = true;
      }
      if (acceptWord("START")) c.startDate = text();
      if (acceptWord("END")) c.endDate = text();
      return c;
    }
    // The other options may come in any order, and repeating one sets it again.
    while (true) {
      if (isWord("ALTER") || isWord("KEEP")) {
        // schemaMode becomes "ALTER SCHEMA" or "KEEP SCHEMA".
        c.schemaMode = next().text.toUpperCase() + " SCHEMA";
        expectWord("SCHEMA");
      } else if (acceptWord("SCHEMA")) {
        expectWord("ONLY");
        c.schemaOnly = true;
      } else if (acceptWord("DROP")) {
        expectWord("EXISTING");
        c.dropExisting = true;
      } else if (acceptWord("WITH")) {
        expectWord("TRUNCATE");
        c.truncate = true;
      } else if (acceptWord("TRANSACTION")) {
        c.transactionId = name();
      } else if (acceptWord("EXCLUDE")) {
        c.excludedColumns = new Vector<String>();
        expectSymbol("(");
        do {
          c.excludedColumns.add(name());
        } while (acceptSymbol(","));
        expectSymbol(")");
      } else {
        break;
      }
    }
    // GETDELETED builds its own SelectQuery from a FROM table and an optional WHERE; otherwise an
    // optional SELECT follows, and without one select stays null.
    if (kind == SqlCommandType.CACHE && acceptWord("GETDELETED")) {
      c.getDeleted = true;
      c.select = new SelectQuery(here());
      expectWord("FROM");
      c.select.tables.add(tableRef());
      if (acceptWord("WHERE")) c.select.where = condition();
    } else if (isWord("SELECT")) {
      c.select = select();
    }
    return c;
  }

  private String text() throws QueryException {
    if (peek().type != STRING) throw unexpected("a quoted value");
    return next().text;
  }

  // ---- conditions and expressions ----

  private Condition condition() throws QueryException {
    int pos = peek().pos;
    AbstractSqlExpression e = or();
    // The expression must be a comparison or logical node, so "WHERE a" with a bare column is
    // rejected.
    if (!(e instanceof Condition)) throw error(pos, "expected a condition");
    return (Condition) e;
  }

  private AbstractSqlExpression or() throws QueryException {
    AbstractSqlExpression left = and();
    while (acceptWord("OR")) left = new BooleanExpr(asCondition(left), LogicalOp.Or, asCondition(and()));
    return left;
  }

  private AbstractSqlExpression and() throws QueryException {
    AbstractSqlExpression left = not();
    while (acceptWord("AND")) left = new BooleanExpr(asCondition(left), LogicalOp.And, asCondition(not()));
    return left;
  }

  private AbstractSqlExpression asCondition(AbstractSqlExpression e) throws QueryException {
    // The error is placed at the token just consumed.
    if (!(e instanceof Condition)) throw error(tokens.get(Math.max(index - 1, 0)).pos, "expected a condition");
    return e;
  }

  private AbstractSqlExpression not() throws QueryException {
    // NOT recurses, so NOT NOT x nests two Not nodes.
    if (acceptWord("NOT")) return new BooleanExpr(null, LogicalOp.Not, asCondition(not()));
    return predicate();
  }

  private AbstractSqlExpression predicate() throws QueryException {
    if (acceptWord("EXISTS")) {
      expectSymbol("(");
      SelectQuery sub = select();
      expectSymbol(")");
      return new ExistsExpr(new ValueExpression(sub));
    }
    AbstractSqlExpression left = expression();
    // Only the six comparison symbols are taken here; any other symbol falls through to the
    // keyword checks.
    if (peek().type == SYMBOL) {
      ComparisonOp op = null;
      switch (peek().text) {
        case "=": op = ComparisonOp.EQUAL; break;
        case "<>": op = ComparisonOp.NOT_EQUAL; break;
        case "<": op = ComparisonOp.SMALLER; break;
        case "<=": op = ComparisonOp.SMALLER_EQUAL; break;
        case ">": op = ComparisonOp.BIGGER; break;
        case ">=": op = ComparisonOp.BIGGER_EQUAL; break;
        default: break;
      }
      if (op != null) {
        index++;
        return new Comparison(left, op, expression());
      }
    }
    if (acceptWord("IS")) {
      boolean negated = acceptWord("NOT");
      expectWord("NULL");
      return new Comparison(left, negated ? ComparisonOp.IS_NOT_NULL : ComparisonOp.IS_NULL, null);
    }
    // NOT is taken here only when LIKE, IN or BETWEEN comes right after it; one token of lookahead
    // decides that.
    boolean negated = isWord("NOT") && (isWord(peek(1), "LIKE") || isWord(peek(1), "IN") || isWord(peek(1), "BETWEEN"));
    if (negated) index++;
    if (acceptWord("LIKE")) return new Comparison(left, negated ? ComparisonOp.NOT_LIKE : ComparisonOp.LIKE, expression());
    if (acceptWord("BETWEEN")) {
      // The bounds are read with expression(), not or(), so the AND between them belongs to
      // BETWEEN rather than to logic.
      AbstractSqlExpression low = expression();
      expectWord("AND");
      AbstractSqlExpression high = expression();
      // "x BETWEEN 1 AND 5" becomes x >= 1 AND x <= 5, with the same left node in both
      // comparisons.
      BooleanExpr range = new BooleanExpr(new Comparison(left, ComparisonOp.BIGGER_EQUAL, low), LogicalOp.And,
          new Comparison(left, ComparisonOp.SMALLER_EQUAL, high));
      return negated ? new BooleanExpr(null, LogicalOp.Not, range) : range;
    }
    if (acceptWord("IN")) {
      expectSymbol("(");
      if (isWord("SELECT")) {
        SelectQuery sub = select();
        expectSymbol(")");
        return new InSelectExpr(left, sub, negated);
      }
      List<AbstractSqlExpression> values = new ArrayList<AbstractSqlExpression>();
      do {
        values.add(expression());
      } while (acceptSymbol(","));
      expectSymbol(")");
      return new Comparison(left, negated ? ComparisonOp.NOT_IN : ComparisonOp.IN,
          new InListExpr(values.toArray(new AbstractSqlExpression[0])));
    }
    if (negated) throw unexpected("LIKE, IN or BETWEEN");
    // With no operator the plain expression is returned; condition() rejects it unless it is
    // already a condition, e.g. one in parentheses.
    return left;
  }

  private AbstractSqlExpression expression() throws QueryException {
    AbstractSqlExpression left = term();
    // + - and || share one level and group left: "a - b + c" is (a - b) + c.
    while (isSymbol("+") || isSymbol("-") || isSymbol("||")) {
      String op = next().text;
      left = new ArithmeticExpr(left, op, term());
    }
    return left;
  }

  private AbstractSqlExpression term() throws QueryException {
    AbstractSqlExpression left = unary();
    while (isSymbol("*") || isSymbol("/") || isSymbol("%")) {
      String op = next().text;
      left = new ArithmeticExpr(left, op, unary());
    }
    return left;
  }

  private AbstractSqlExpression unary() throws QueryException {
    if (acceptSymbol("-")) {
      // A minus before a number folds into the literal ("-5"); before anything else it becomes 0 -
      // operand.
      if (peek().type == NUMBER) return new NamedParam(SqlKind.NUMBER, "-" + next().text);
      return new ArithmeticExpr(new NamedParam(SqlKind.NUMBER, "0"), "-", unary());
    }
    // A leading '+' is dropped.
    acceptSymbol("+");
    return primary();
  }

  private AbstractSqlExpression primary() throws QueryException {
    Token t = peek();
    switch (t.type) {
      case NUMBER:
        index++;
        return new NamedParam(SqlKind.NUMBER, t.text);
      case STRING:
        index++;
        return new NamedParam(SqlKind.STRING, t.text);
      case PARAM:
        index++;
        return param(t);
      case SYMBOL:
        if (acceptSymbol("(")) {
          AbstractSqlExpression e;
          // "(SELECT ...)" is a scalar subquery; other parentheses may hold a whole condition,
          // since or() is used.
          if (isWord("SELECT")) e = new ValueExpression(select());
          else e = or();
          expectSymbol(")");
          return e;
        }
        throw unexpected("an expression");
      case END:
        throw unexpected("an expression");
      default:
        break;
    }
    if (acceptWord("NULL")) return new NamedParam(TypedValue.nullValue());
    // TRUE and FALSE become lower-case BOOLEAN values.
    if (isWord("TRUE") || isWord("FALSE")) return new NamedParam(SqlKind.BOOLEAN, next().text.toLowerCase());
    if (isWord("CAST") && isNextSymbol("(")) return cast();
    if (isWord("DISTINCT")) {
      index++;
      ColumnList<AbstractSqlExpression> args = new ColumnList<AbstractSqlExpression>();
      args.add(expression());
      return new FunctionCall("DISTINCT", null, args);
    }
    // Any word followed by '(', keyword or not, is read as a function call.
    if (t.type == WORD && isNextSymbol("(")) return function();
    if (!isName(t)) throw unexpected("an expression");
    List<String> parts = new ArrayList<String>();
    parts.add(name());
    while (acceptSymbol(".")) {
      // "t.*" ends the name as AllColumns of that table.
      if (acceptSymbol("*")) return new AllColumns(table(parts));
      parts.add(partName());
    }
    String column = parts.remove(parts.size() - 1);
    // The last part is the column, and the parts before it form the table: "s.t.c" gives table
    // (null, "s", "t") and column "c".
    return new ColumnExpr(parts.isEmpty() ? null : table(parts), column, null);
  }

  private boolean isNextSymbol(String s) {
    Token t = peek(1);
    return t.type == SYMBOL && t.text.equals(s);
  }

  private TableRef table(List<String> parts) {
    while (parts.size() < 3) parts.add(0, null);
    return new TableRef(parts.get(0), parts.get(1), parts.get(2));
  }

  private FunctionCall function() throws QueryException {
    String fname = next().text;
    expectSymbol("(");
    // A CONVERT call anywhere in the statement sets its hasConvert flag.
    if (fname.equalsIgnoreCase("CONVERT")) hasConvert = true;
    ColumnList<AbstractSqlExpression> args = new ColumnList<AbstractSqlExpression>();
    // COUNT(*) gets an AllColumns argument, and "f()" gets an empty argument list.
    if (acceptSymbol("*")) {
      args.add(new AllColumns(null));
    } else if (!isSymbol(")")) {
      do {
        // Arguments are read with or(), so a condition can be an argument; DISTINCT wraps the
        // argument after it.
        args.add(acceptWord("DISTINCT") ? distinct() : or());
      } while (acceptSymbol(","));
    }
    expectSymbol(")");
    return new FunctionCall(fname, null, args);
  }

  private FunctionCall distinct() throws QueryException {
    ColumnList<AbstractSqlExpression> args = new ColumnList<AbstractSqlExpression>();
    args.add(expression());
    return new FunctionCall("DISTINCT", null, args);
  }

  /** CAST(x AS type[(p[, s])]) is read as CAST(x, 'type', p, s); CAST(x, 'type', p, s) is read as written. */
  private FunctionCall cast() throws QueryException {
    String fname = next().text;
    expectSymbol("(");
    ColumnList<AbstractSqlExpression> args = new ColumnList<AbstractSqlExpression>();
    args.add(expression());
    if (acceptWord("AS")) {
      args.add(new NamedParam(SqlKind.STRING, name()));
      // Missing precision and scale are passed as -1: CAST(x AS VARCHAR(50)) gives x, 'VARCHAR',
      // 50, -1, and DECIMAL(10,2) gives 10, 2.
      String precision = "-1", scale = "-1";
      if (acceptSymbol("(")) {
        // MAX is accepted as a precision and is passed on as -1.
        precision = isWord("MAX") ? next().text.toUpperCase() : String.valueOf(integer());
        if (acceptSymbol(",")) scale = String.valueOf(integer());
        expectSymbol(")");
      }
      args.add(new NamedParam(SqlKind.NUMBER, precision.equals("MAX") ? "-1" : precision));
      args.add(new NamedParam(SqlKind.NUMBER, scale));
    } else {
      while (acceptSymbol(",")) args.add(expression());
    }
    expectSymbol(")");
    return new FunctionCall(fname, null, args);
  }
}
