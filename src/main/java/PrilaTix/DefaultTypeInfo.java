package PrilaTix;

/**
 * Type info with type id 17.
 */
class DefaultTypeInfo extends TypeInfoBase {

    /**
     * Initializes a new instance of the DefaultTypeInfo class.
     */
    public DefaultTypeInfo() {
        setTypeId(17);
    }

}
