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
     * @param n The name
     * @param t the type
     */
    public NamedValue(String n, SqlKind t)
    {
        name = n;
        type = t;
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
     * @param v the value
     */
    public void setValue(Object v)
    {
        value = v;
    }

    /**
     * Query function to determine if the name matches the one in this instance
     *
     * @param s the name to query
     * @return TRUE if the name matches, FALSE otherwise
     */
    public boolean matchesName(String s)
    {
        return name.equals(s);
    }
}
