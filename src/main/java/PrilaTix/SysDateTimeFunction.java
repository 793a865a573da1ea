package PrilaTix;

/**
 * Returns the current date and time.
 */
public class SysDateTimeFunction extends FunctionInfoBase implements StringFunction
{
    /**
     * Returns the function description.
     * @return description string.
     */
    @Override
    public String getInfo() {
        return "<rsb:info title='SYSDATETIME()' desc='Returns the current time stamp as a datetime value of the database system. It is equal to GETDATE and CURRENT_TIMESTAMP.'>" +
            "<ns prefix='SqlDate'         name='http://www.vendor.example/formatters/string' />" +
            "<output desc='Returns the current time stamp of the database system.' xs:type='datetime'/>" +
            "</rsb:info>";
    }
}
