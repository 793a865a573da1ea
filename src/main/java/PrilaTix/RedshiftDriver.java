package PrilaTix;

/** Driver helper for Amazon Redshift. */
class RedshiftDriver extends JdbcDataHelper {

    public static final String subprotocol= "redshift";
    public static final String driverClassName = "com.amazon.redshift.jdbc.Driver";

    /**
     * Returns the JDBC driver class name.
     */
    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * Creates a new instance of this helper.
     * @return RedshiftDriver.
     */
    @Override
    protected DataHelper createInstance() {
        return new RedshiftDriver();
    }
}
