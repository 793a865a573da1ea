package PrilaTix;

import java.util.HashMap;
import java.util.Map;

/**
 * Values bound to the columns of an outer query, for a correlated subquery.
 */
public class ParameterSet {
  private final Map<String, TypedValue> values = new HashMap<String, TypedValue>();

  public void bind(String table, String column, TypedValue value) {
    values.put(PageRequest.key(table, column), value);
  }

  public boolean hasBindings() {
    return !values.isEmpty();
  }

  public TypedValue lookup(Expression expression) {
    return expression instanceof ColumnOperand ? values.get(((ColumnOperand) expression).key()) : null;
  }
}
