package PrilaTix;

/**
 * SHA-224 digest: the SHA-256 computation with its own initial values and a 224-bit output.
 */
public class Sha224Digest extends Sha256Digest
{
    /**
     * Standard constructor
     */
    public Sha224Digest()
    {
        digestBits = 224;

        try
        {
            reset();
        }
        catch (Exception e) {}
    }

    /**
     * Creates a copy of this digest with the same state.
     *
     * @return The clone
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Sha224Digest out = new Sha224Digest();
        copyTo(out);

        return out;
    }

    /**
     * Resets the digest and loads the SHA-224 initial values.
     *
     * @throws HashException
     */
    @Override
    public void reset() throws HashException
    {
        super.reset();

        state[0] = 0xc1059ed8;
        state[1] = 0x367cd507;
        state[2] = 0x3070dd17;
        state[3] = 0xf70e5939;
        state[4] = 0xffc00b31;
        state[5] = 0x68581511;
        state[6] = 0x64f98fa7;
        state[7] = 0xbefa4fa4;

    }
}
