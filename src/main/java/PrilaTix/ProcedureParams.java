/*
 * Gathers parameter descriptions from one or more procedures into one ordered list that can be
 * merged and read by index.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** The parameters of one or more stored procedures. */
public class ProcedureParams {
  private final List<ParameterInfo> parameters = new ArrayList<>();

  public ProcedureParams() {
  }

  /**
   * A null array gives an empty list; elements are added in array order.
   */
  public ProcedureParams(ParameterInfo[] parameters) {
    if (parameters != null) {
      for (ParameterInfo parameter : parameters) {
        this.parameters.add(parameter);
      }
    }
  }

  /**
   * Appends the other list's entries after this one's, sharing the same ParameterInfo objects.
   */
  public void addAll(ProcedureParams other) {
    this.parameters.addAll(other.parameters);
  }

  public int size() {
    return this.parameters.size();
  }

  public ParameterInfo get(int index) {
    return this.parameters.get(index);
  }
}
