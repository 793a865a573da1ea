package PrilaTix;

/**
 * An operation being run: the scope its rows are written in.
 */
public class OperationScope {
    /**
     * Set once at construction; the scope never changes its operation.
     */
    private final OperationXml operation;

    public OperationScope(OperationXml operation) {
        this.operation = operation;
    }

    public OperationXml getOperation() {
        return operation;
    }
}
