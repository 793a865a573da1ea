package PrilaTix;

/** Prepares SQL text on a connection: a SELECT as a SelectExecutor, any other statement as a PreparedQueryImpl. */
public class StatementFactory {
  public PreparedQuery createQuery(AbstractJiraConnection session, int kind, String sql) throws QueryException {
    return prepare(session, QueryStatement.parse(sql));
  }

  public PreparedQuery create(AbstractJiraConnection session, int kind, String sql) throws QueryException {
    return createQuery(session, kind, sql);
  }

  static PreparedQuery prepare(AbstractJiraConnection session, QueryStatement statement) {
    if (statement.getType() != SqlCommandType.SELECT) {
      return new PreparedQueryImpl(session, statement);
    }
    PreparedQuery query = new SelectExecutor();
    query.bind(session, statement);
    return query;
  }
}
