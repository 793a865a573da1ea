package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * An aggregate (COUNT(*) has no operand). accumulate binds the state of the row's group, kept in the group row at
 * the aggregate's position; evaluate adds the row's value to it.
 */
public class AggregateExpression extends Operand {
  private final SqlFunction function;
  private final boolean distinct;
  private State current;
  private boolean skip;
  private int position;

  private class State extends LiteralValue {
    private final List<Object> values = new ArrayList<Object>();
    private final SortedKeySet seen = new SortedKeySet(false);

    State() {
      super(null);
    }

    void add(Value value) {
      if (!value.isNull() && !(distinct && seen.hasKey(value))) {
        values.add(value.getValue());
        seen.addKey(value);
      }
    }

    @Override
    public Object getValue() {
      try {
        return function.evaluate(values.toArray());
      } catch (Exception e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
  }

  public AggregateExpression(String name, boolean distinct, String alias, Operand... argument) {
    super(alias, argument);
    this.function = AggregateFunction.forName(name);
    this.distinct = distinct;
  }

  @Override
  public boolean isAggregate() {
    return true;
  }

  public void accumulate(Row group, int index, boolean ignore) {
    current = group.size() > index ? (State) group.get(index) : new State();
    skip = ignore;
    position = index;
  }

  @Override
  protected Value compute(Row row, Value[] args) {
    State state = current == null ? new State() : current;
    current = null;
    if (!skip)
      state.add(args.length == 0 ? new LiteralValue(1) : args[0]);
    return state;
  }

  public boolean requiresFinalize() {
    return false;
  }

  /** Replaces the state in the group row by its result. */
  public void finish(Row group) {
    if (group.get(position) instanceof State)
      group.set(position, new LiteralValue(group.get(position).getValue()));
  }

  @Override
  protected int getSqlType() {
    return function.getSqlType();
  }
}
