package PrilaTix;

/** A function call NAME(args); CAST(x AS t(p,s)) is read as CAST(x, 't', p, s). */
public class FunctionCall extends ColumnRef {
  private ColumnList<AbstractCryptoState> args;

  public FunctionCall(String name, String alias, ColumnList<AbstractCryptoState> args) {
    super(null, name, alias);
    this.args = args;
  }

  public ColumnList<AbstractCryptoState> getArguments() {
    return args;
  }

  @Override
  public String getType() {
    if (StringUtil.equalsIgnoreCase(name, "CAST") && args.size() > 1 && args.get(1) instanceof NamedParam)
      return ((NamedParam) args.get(1)).getProvider().asString(null);
    if (StringUtil.equalsIgnoreCase(name, "CONVERT") && args.size() > 1 && args.get(0) instanceof ColumnRef)
      return ((ColumnRef) args.get(0)).getName();
    return null;
  }

  @Override
  protected void copyFrom(AbstractCryptoState source) {
    super.copyFrom(source);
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
