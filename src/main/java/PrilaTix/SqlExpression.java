package PrilaTix;

/** Root contract of the expression nodes (AbstractSqlExpression). */
public interface SqlExpression extends Cloneable {
}
