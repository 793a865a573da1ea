package PrilaTix;

/**
 * SHA-512/256 digest: the SHA-512 computation with its own initial values and a 256-bit output.
 */
public class Sha512t256Digest extends Sha512Base
{
	/**
	 * Loads the initial values; initialization errors are ignored.
	 */
  public Sha512t256Digest()
  {
    // Set before initState, so that digest always yields 256 bits (32 bytes).
    this.size = 256;

    try
    {
      initState();
    }
    catch (Exception e)
    {
    }
  }

	/**
	 * Creates a new digest and passes it to copyFrom.
	 * @return The new digest
	 * @throws CloneNotSupportedException
	 */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The new digest's size, block data and state are overwritten by copyFrom. The state array is
    // copied, so the two digests run on independently.
    Sha512t256Digest copy = new Sha512t256Digest();
    copy.copyFrom(this);
    return copy;
  }

	/**
	 * Loads the SHA-512/256 initial values.
	 * @throws Sha512Exception If the initialization is not successful.
	 */
  @Override
  public void initState() throws Sha512Exception
  {
    super.initState();

    // SHA-512/256 initial values. These differ from plain SHA-512's, and their order in
    // state[0..7] is fixed.
    state[0] = 2463787394917988140L;
    state[1] =-6965556091613846334L;
    state[2] = 2563595384472711505L;
    state[3] =-7622211418569250115L;
    state[4] =-7626776825740460061L;
    state[5] =-4729309413028513390L;
    state[6] = 3098927326965381290L;
    state[7] = 1060366662362279074L;
  }
}
