package PrilaTix;

/** A function call NAME(args); CAST(x AS t(p,s)) is read as CAST(x, 't', p, s). */
public class FunctionCall extends ColumnRef {
  private ColumnList<AbstractSqlExpression> args;

  public FunctionCall(String name, String alias, ColumnList<AbstractSqlExpression> args) {
    super(null, name, alias);
    this.args = args;
  }

  public ColumnList<AbstractSqlExpression> getArguments() {
    return args;
  }

  @Override
  public String getType() {
    // For CAST the type is the constant text of the second argument, as in CAST(x, 'VARCHAR', p,
    // s).
    if (StringUtil.equalsIgnoreCase(name, "CAST") && args.size() > 1 && args.get(1) instanceof NamedParam)
      return ((NamedParam) args.get(1)).getConstantValue().asString(null);
    // For CONVERT the type is the name of the first argument when it is a column reference.
    if (StringUtil.equalsIgnoreCase(name, "CONVERT") && args.size() > 1 && args.get(0) instanceof ColumnRef)
      return ((ColumnRef) args.get(0)).getName();
    // Any other function, or one with fewer than two arguments, has no declared type.
    return null;
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    super.copyFrom(source);
    // The argument list is shared with the source, not copied.
    this.args = ((FunctionCall) source).args;
  }

  @Override
  public Object clone() {
    FunctionCall c = new FunctionCall(name, alias, args);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    return aliased(name + "(" + args + ")");
  }
}
