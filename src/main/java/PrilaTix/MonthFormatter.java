package PrilaTix;

public class MonthFormatter extends FunctionInfoBase implements Formatter
{ 
  private static final MonthValueFormatter monthFormatter = new MonthValueFormatter();

  public MonthFormatter() { }

  @Override
  public String getInfo()
  {
    return 
      "<rsb:info title='MONTH(date)' desc='Returns the integer that represents the month of the specified date.'>"+
        "<ns prefix='String'         name='http://www.formatters.example/formatters/string' />"+
        "<input name='date' desc='The datetime string.' req='true'/>"+
        "<output desc='The integer that represents the month of the specified date.' xs:type='int'/>"+
      "</rsb:info>";
  }

  /**
   * Exactly one argument is required. It is formatted by the shared static MonthValueFormatter
   * with no extra arguments.
   */
  @Override
  public String evaluate(String[] args) throws QueryException
  {
    if (args.length != 1) {
      throw MessageFormatter.createError("MONTH", "You must set one parameter.", new Object[0]);
    }

    return monthFormatter.format(args[0], new String[0]);    
  }
  
}
