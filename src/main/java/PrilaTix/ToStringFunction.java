/*
 * Implements the TOSTRING string function: getInfo returns its descriptive metadata markup, and
 * evaluate returns its first argument unchanged.
 */
package PrilaTix;

public class ToStringFunction extends FunctionInfoBase implements StringFunction
{
  @Override
  public String getInfo()
  {
    return "<rsb:info title='TOSTRING(string_value1)' desc='Converts the value of this instance to its equivalent string representation.'><ns prefix='SqlString'         name='http://www.vendor.example/formatters/string' /><input name='string_value1' desc='The string to be converted.' req='true'/><output desc='The string value.' /></rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws SqlException
  {
    // A null or empty argument array gives an empty string; arguments after the first are ignored.
    if (args == null || args.length <= 0)
    {
      return "";
    }
    else
    {
      return args[0];
    }
  }
}
