package PrilaTix;

/** Evaluates queries for a connection. */
public interface QueryEvaluator {
  void bind(AbstractJiraConnection connection);
}
