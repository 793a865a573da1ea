/*
 * Evaluates MONTH by checking its arguments, converting the first one to a date and returning that
 * date's month.
 */
package PrilaTix;

public class MonthFunction extends FunctionBase
{
	public MonthFunction()
	{
		super("MONTH", java.sql.Types.BIGINT, 1, 1);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception
	{
		checkArguments(args);

		return ArgumentConverter.toDate(args[0], new DateValue()).getMonth();
	}
}
