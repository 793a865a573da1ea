package PrilaTix;

/** Prepares SQL text on a connection: a SELECT as a SelectExecutor (paged rows), any other statement as a
 * QueryExecutor (its rows kept as the connection's last result). */
public class StatementFactory {
  public PreparedQuery createQuery(AbstractJiraConnection session, int kind, String sql) throws QueryException {
    return prepare(session, QueryStatement.parse(sql));
  }

  static PreparedQuery prepare(AbstractJiraConnection session, QueryStatement statement) {
    // Any type other than SELECT gets a QueryExecutor; the executor is bound to the session before
    // it is returned.
    PreparedQuery query = (statement.getType() != SqlCommandType.SELECT) ? new QueryExecutor() : new SelectExecutor();
    query.bind(session, statement);
    return query;
  }
}
