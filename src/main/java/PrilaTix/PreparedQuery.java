package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** A statement prepared on a connection, run with parameter values. */
public abstract class PreparedQuery {
  protected AbstractJiraConnection session;
  protected QueryStatement statement;
  protected List<ParameterValue> parameters = new ArrayList<>();
  protected int mode;

  public QueryStatement getStatement() {
    return this.statement;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public ResultSet2 execute(List<ParameterValue> parameters) throws Exception {
    this.parameters = (parameters == null) ? new ArrayList<>() : parameters;
    return runQuery();
  }

  protected abstract ResultSet2 runQuery() throws Exception;

  public AbstractJiraConnection getSession() {
    return this.session;
  }
}
