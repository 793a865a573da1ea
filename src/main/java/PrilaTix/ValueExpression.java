package PrilaTix;

/** A subquery used as a value: (SELECT ...). */
public class ValueExpression extends AbstractCryptoState {
  private StatementNode source;

  public ValueExpression(SelectQuery source) {
    this.source = source;
  }

  public StatementNode getSource() {
    return source;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public TypedValue getProvider() {
    return null;
  }

  @Override
  public Object clone() {
    return new ValueExpression((SelectQuery) source.clone());
  }

  @Override
  protected void copyFrom(AbstractCryptoState source) {
    this.source = ((ValueExpression) source).source;
  }

  @Override
  public String toString() {
    return "(" + source + ")";
  }
}
