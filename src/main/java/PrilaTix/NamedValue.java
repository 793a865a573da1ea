package PrilaTix;

/**
 * Represents a named value.
 */
class NamedValue
{
    /** The name */
    private String name;

    /** the type */
    private SqlKind type;

    /** the value */
    private Object value;

    /**
     * Constructor
     *
     * @param name The name
     * @param type the type
     */
    public NamedValue(String name, SqlKind type)
    {
        // value stays null until setValue is called. Name and type never change after
        // construction.
        this.name = name;
        this.type = type;
    }

    /**
     * Accessor for the name
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Accessor for the type
     *
     * @return the type
     */
    public SqlKind getType()
    {
        return type;
    }

    /**
     * Accessor for the value
     *
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * Sets the value
     *
     * @param value the value
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * Query function to determine if the name matches the one in this instance
     *
     * @param name the name to query
     * @return TRUE if the name matches, FALSE otherwise
     */
    public boolean matchesName(String name)
    {
        // Case-sensitive. A null argument gives false, but a null stored name throws
        // NullPointerException.
        return this.name.equals(name);
    }
}
