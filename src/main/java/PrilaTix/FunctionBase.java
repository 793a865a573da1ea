package PrilaTix;

/**
 * A SQL scalar function: its name, its result type (a java.sql.Types code) and how many arguments
 * it takes. The engine calls evaluate(Object[]), which a function overrides; by default it passes
 * the arguments as strings to evaluate(String[]).
 */
public abstract class FunctionBase implements FunctionDefinition {
  private final String name;
  private final int sqlType;
  private final int minArgs;
  private final int maxArgs;

  protected FunctionBase(String name, int sqlType, int minArgs, int maxArgs) {
    this.name = name;
    this.sqlType = sqlType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  /** A function known by its code rather than by name, taking any number of arguments. */
  protected FunctionBase(int sqlType) {
    // Allows 0 to Integer.MAX_VALUE arguments, so checkArguments never rejects a count.
    this(null, sqlType, 0, Integer.MAX_VALUE);
  }

  public String getName() {
    return name;
  }

  public int getSqlType() {
    return sqlType;
  }

  /** The function's code; 0 for functions known by name. */
  public int getCode() {
    return 0;
  }

  public Object evaluate(Object[] args) throws Exception {
    checkArguments(args);
    // A null args array is treated as no arguments.
    String[] values = new String[args == null ? 0 : args.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = ArgumentConverter.asString(args[i], null);
    }
    return evaluate(values);
  }

  protected Object evaluate(String[] args) throws EvaluationException {
    // A function that overrides neither evaluate method fails here when it is called.
    throw new EvaluationException("The function " + name + " cannot be evaluated.");
  }

  protected void checkArguments(Object[] args) throws QueryException {
    int n = args == null ? 0 : args.length;
    if (n < minArgs || n > maxArgs) {
      // With equal bounds the message names one count ("takes 2 parameter(s)"). Otherwise it names
      // a range ("takes 1 to 3 parameters").
      throw MessageFormatter.createError("Function", MessageFormatter.localize(minArgs == maxArgs
          ? "The function {0} takes {1} parameter(s)." : "The function {0} takes {1} to {2} parameters."),
          new Object[] { name, minArgs, maxArgs });
    }
  }
}
