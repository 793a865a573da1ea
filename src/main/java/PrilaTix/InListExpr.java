package PrilaTix;

/** The value list (a, b, ...) of an IN comparison. */
public class InListExpr extends AbstractCryptoState {
  private AbstractCryptoState[] values;

  public InListExpr(AbstractCryptoState[] values) {
    this.values = values;
  }

  public AbstractCryptoState[] getValues() {
    return values;
  }

  @Override
  public boolean isReady() {
    for (AbstractCryptoState v : values)
      if (!v.isReady()) return false;
    return true;
  }

  @Override
  public TypedValue getProvider() {
    return null;
  }

  @Override
  public Object clone() {
    return new InListExpr(values.clone());
  }

  @Override
  protected void copyFrom(AbstractCryptoState source) {
    this.values = ((InListExpr) source).values.clone();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < values.length; i++)
      sb.append(i > 0 ? ", " : "").append(values[i]);
    return sb.append(")").toString();
  }
}
