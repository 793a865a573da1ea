package PrilaTix;

/**
 * Describes a short integer type.
 */
class ShortTypeDescriptor extends ParameterBase
{
    /**
     * Constructs a new instance.
     */
    public ShortTypeDescriptor()
    {
        super();
        configure(26, 1, false);
        this.size = 3;
    }
}
