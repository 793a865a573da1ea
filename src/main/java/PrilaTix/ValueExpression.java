package PrilaTix;

/** A subquery used as a value: (SELECT ...). */
public class ValueExpression extends AbstractSqlExpression {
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
  public TypedValue getConstantValue() {
    return null;
  }

  @Override
  public Object clone() {
    return new ValueExpression((SelectQuery) source.clone());
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    this.source = ((ValueExpression) source).source;
  }

  @Override
  public String toString() {
    return "(" + source + ")";
  }
}
