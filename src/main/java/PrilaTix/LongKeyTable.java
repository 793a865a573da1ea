package PrilaTix;

/**
 * A table of 64-bit values with a size of 256.
 */
public class LongKeyTable extends LongKeyBase
{
	/**
	 * Initializes the table; initialization errors are ignored.
	 */
  public LongKeyTable()
  {
    this.size = 256;

    try
    {
      initTable();
    }
    catch (Exception e)
    {
    }
  }

	/**
	 * Creates a new table and passes it to copyFrom.
	 * @return The new table
	 * @throws CloneNotSupportedException
	 */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    LongKeyTable table = new LongKeyTable();
    table.copyFrom(this);
    return table;
  }

	/**
	 * Initializes the table with fixed values.
	 * @throws TableException If the table's initialization is not successful.
	 */
  @Override
  public void initTable() throws TableException
  {
    super.initTable();

    table[0] = 2463787394917988140L;
    table[1] =-6965556091613846334L;
    table[2] = 2563595384472711505L;
    table[3] =-7622211418569250115L;
    table[4] =-7626776825740460061L;
    table[5] =-4729309413028513390L;
    table[6] = 3098927326965381290L;
    table[7] = 1060366662362279074L;
  }
}
