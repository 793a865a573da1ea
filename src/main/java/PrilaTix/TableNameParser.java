package PrilaTix;

/** Reads a table name such as [catalog].[schema].[table] into a table reference. */
public final class TableNameParser {
  private TableNameParser() {
  }

  public static TableRef parse(String name) throws QueryException {
    // Read as the target of a DELETE, so the statement parser's name rules apply.
    QueryStatement s = QueryStatement.parse("DELETE FROM " + name);
    return s.getFrom();
  }
}
