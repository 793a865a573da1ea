package PrilaTix;

/** Prepares SQL text on a connection. */
public class StatementFactory {
  public PreparedQuery createQuery(AbstractJiraConnection session, int kind, String sql) throws QueryException {
    return new PreparedQueryImpl(session, QueryStatement.parse(sql));
  }

  public PreparedQuery create(AbstractJiraConnection session, int kind, String sql) throws QueryException {
    return createQuery(session, kind, sql);
  }
}
