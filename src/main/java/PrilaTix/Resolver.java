/*
 * Resolves an SQL expression to a typed value, or throws QueryException.
 */
package PrilaTix;

public interface Resolver {
	TypedValue resolve(AbstractSqlExpression session) throws QueryException;
}
