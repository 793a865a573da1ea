package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** The statements of a SQL text separated by ';', prepared on a connection and run one after another. */
public class DataStatement {
  private final List<PreparedQuery> queries = new ArrayList<>();
  private final List<ParameterValue> parameters;
  /**
   * Stays -1 until the first moveNext().
   */
  private int index = -1;

  public DataStatement(AbstractJiraConnection connection, String sql, List<ParameterValue> parameters) throws QueryException {
    // Every statement is parsed and prepared before any of them runs, so one failing statement
    // stops them all.
    for (QueryStatement statement : QueryStatement.parseAll(sql, ParseOptions.DEFAULT)) {
      this.queries.add(StatementFactory.prepare(connection, statement));
    }
    this.parameters = parameters;
  }

  /** Runs the statements: the first one's rows, then each next one's on nextResult(). */
  public MultiResultSet execute() throws Exception {
    // A text with no statements gives a MultiResultSet with a null first result.
    return new MultiResultSet(this, moveNext() ? getCurrentQuery().execute(this) : null);
  }

  /** Moves to the next statement; false after the last. */
  public boolean moveNext() {
    // The index keeps growing past the end; getCurrentQuery() then returns null.
    return ++this.index < this.queries.size();
  }

  public PreparedQuery getCurrentQuery() {
    return (this.index < this.queries.size()) ? this.queries.get(this.index) : null;
  }

  public List<ParameterValue> getParameters() {
    return this.parameters;
  }
}
