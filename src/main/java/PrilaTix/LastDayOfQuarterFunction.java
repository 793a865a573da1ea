/*
 * Implements LDQUARTER, which returns the last day of the quarter containing a date (default now),
 * optionally shifted by a number of quarters.
 */
package PrilaTix;

public class LastDayOfQuarterFunction extends FunctionBase
{
  public LastDayOfQuarterFunction()
  {
    super("LDQUARTER", java.sql.Types.TIMESTAMP, 1, 2);
  }

  @Override
  public Object evaluate(Object[] args) throws Exception
  {
    checkArguments(args);

    DateValue date = ArgumentConverter.toDate(args[0], DateValue.now());

    if (args.length >= 2)
    {
      date.addMonths(ArgumentConverter.toInt(args[1], 0) *3);
    }

    // move to the last month of the quarter
    date.addMonths(2 - ((date.getMonth() - 1) % 3));
    return new DateValue(date.getYear(), date.getMonth(), date.getLastDayOfMonth());
  }
}
