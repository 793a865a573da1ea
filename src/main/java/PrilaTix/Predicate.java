package PrilaTix;

import java.util.List;

/** A row condition as SQL text with the values of its parameters. */
public abstract class Predicate {
  public abstract String getWhereClause();

  public abstract List<ParameterValue> getParameters();
}
