/*
 * Writes identifiers and string literals as SQL text. name leaves a plain identifier bare unless
 * it is a keyword in any letter case, and brackets everything else; string wraps text in single
 * quotes.
 */
package PrilaTix;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Prints names and literals as SQL text that the parser reads back. */
final class SqlText {
  static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
      "SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "DISTINCT", "AS", "AND", "OR",
      "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN", "EXISTS", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER",
      "CROSS", "ON", "ASC", "DESC", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "CACHE", "REPLICATE",
      "CHECKCACHE", "UNION", "TOP", "CAST", "CONVERT", "TRUE", "FALSE", "WITH"));

  private SqlText() {
  }

  static String name(String name) {
    if (name == null) return "";
    // Keywords are checked upper-cased, so "order" or "Select" get brackets too.
    if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && !KEYWORDS.contains(name.toUpperCase())) return name;
    // A closing bracket inside the name is doubled: my]col becomes [my]]col] and order becomes
    // [order].
    return "[" + name.replace("]", "]]") + "]";
  }

  static String string(String s) {
    // Inner single quotes are doubled: it's becomes 'it''s'.
    return "'" + s.replace("'", "''") + "'";
  }
}
