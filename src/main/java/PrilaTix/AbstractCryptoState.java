package PrilaTix;

/**
 * Base class for crypto state objects.
 */
public abstract class AbstractCryptoState implements CryptoState
{
    /**
     * Is the crypto state ready for use?
     *
     * @return TRUE if ready, FALSE otherwise
     */
    public abstract boolean isReady();


    /**
     * Accessor for the provider
     *
     * @return the provider value
     */
    public abstract TypedValue getProvider();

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
    protected abstract void copyFrom( AbstractCryptoState source );
}
