package PrilaTix;

/** The evaluator used when the configuration names none: queries run through the connection's session. */
public class DefaultQueryEvaluator implements QueryEvaluator {
  private AbstractJiraConnection connection;

  @Override
  public void bind(AbstractJiraConnection connection) {
    this.connection = connection;
  }

  public AbstractJiraConnection getConnection() {
    return this.connection;
  }
}
