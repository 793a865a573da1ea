package PrilaTix;

/**
 * The COUNT Function.
 */
class CountFunction extends AggregateFunction {

    /**
     * Initializes a new instance of CountFunction class.
     */
    public CountFunction() {
        super("COUNT", java.sql.Types.INTEGER);
    }
}
