/*
 * Holds the left operand, the subquery and the NOT flag of an IN-subquery condition. Readiness
 * depends on the left side alone. clone and copyFrom copy only references, so a clone shares its
 * operand and subquery with the original.
 */
package PrilaTix;

/** l [NOT] IN (subquery). */
public class InSelectExpr extends Condition {
  private AbstractSqlExpression left;
  private SelectQuery select;
  private boolean negated;

  public InSelectExpr(AbstractSqlExpression left, SelectQuery select, boolean negated) {
    this.left = left;
    this.select = select;
    this.negated = negated;
  }

  public AbstractSqlExpression getLeft() {
    return left;
  }

  public SelectQuery getSelect() {
    return select;
  }

  public boolean isNegated() {
    return negated;
  }

  @Override
  public boolean isReady() {
    return ready(left);
  }

  @Override
  protected void copyFrom(AbstractSqlExpression source) {
    InSelectExpr s = (InSelectExpr) source;
    this.left = s.left;
    this.select = s.select;
    this.negated = s.negated;
  }

  @Override
  public Object clone() {
    InSelectExpr c = new InSelectExpr(left, select, negated);
    c.copyFrom(this);
    return c;
  }

  @Override
  public String toString() {
    // E.g. "a IN (...)" or "a NOT IN (...)", with each part given by its own toString.
    return left + (negated ? " NOT IN (" : " IN (") + select + ")";
  }
}
