package PrilaTix;

/**
 * Root of the SQL expression tree: column references, parameters and literals, function calls, conditions.
 */
public abstract class AbstractSqlExpression implements SqlExpression
{
    /**
     * Is the expression ready for use (its value or column known)?
     *
     * @return TRUE if ready, FALSE otherwise
     */
    public abstract boolean isReady();


    /**
     * The value of a literal or a bound parameter
     *
     * @return the value, or null when the expression has no constant value
     */
    public abstract TypedValue getConstantValue();

    /**
     * Implementation of clone
     *
     * @return a copy of this object
     */
    @Override
    public abstract Object clone();

    /**
     * Copies the contents of the given object into this one
     *
     * @param source the object to copy the contents from
     */
    protected abstract void copyFrom( AbstractSqlExpression source );
}
