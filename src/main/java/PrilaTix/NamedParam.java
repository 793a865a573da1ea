package PrilaTix;

import java.sql.Types;
import java.util.List;

/** A parameter (@name or ?) or a literal value. */
public class NamedParam extends AbstractSqlExpression {
  private String name;
  private TypedValue value;

  public NamedParam(String name) {
    this.name = name;
  }

  public NamedParam(TypedValue value) {
    this.value = value;
  }

  public NamedParam(SqlKind kind, String text) {
    this(new TypedValue(kind, text));
  }

  public String getName() {
    return name;
  }

  /** True for a literal, and for a parameter once bind gave it a value. */
  @Override
  public boolean isReady() {
    return value != null;
  }

  @Override
  public TypedValue getConstantValue() {
    return value;
  }

  @Override
  public Object clone() {
    NamedParam p = new NamedParam(name);
    p.copyFrom(this);
    return p;
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    NamedParam s = (NamedParam) source;
    this.name = s.name;
    // The bound value goes through its own clone(), so the copy and the original hold separate
    // values.
    this.value = s.value == null ? null : (TypedValue) s.value.clone();
  }

  @Override
  public String toString() {
    // A parameter prints as its name, even after binding.
    if (name != null) return name;
    String text = value.asString(null);
    switch (value.getValueType()) {
      case NULL:
        return "NULL";
      case STRING:
      case DATETIME:
        // Text and date-time literals are printed quoted.
        return SqlText.string(text);
      default:
        return text;
    }
  }

  /** Gives each ? the next value in order and each @name the value of that name (with or without its @ or :). */
  static void bind(List<NamedParam> params, List<BindParam> values) throws QueryException {
    // Counts only ? parameters. Named values in the list are taken by position too.
    int position = 0;
    for (NamedParam p : params) {
      BindParam found = null;
      if (p.name.equals("?")) {
        found = (position < values.size()) ? values.get(position++) : null;
      } else {
        for (BindParam v : values) {
          // The parameter's first character is dropped, and the value's leading @ or : is ignored.
          // Case does not matter, and the last match wins.
          if (v.getName() != null && v.getName().replaceFirst("^[@:]", "").equalsIgnoreCase(p.name.substring(1))) {
            found = v;
          }
        }
      }
      if (found == null) {
        throw new QueryException("ExecutionException", "No value was given for the parameter [{0}].", p.name);
      }
      // Values that are not a ParameterValue are bound as VARCHAR.
      p.value = new TypedValue((found instanceof ParameterValue) ? ((ParameterValue)found).getType() : Types.VARCHAR, found.getValue(), null);
    }
  }
}
