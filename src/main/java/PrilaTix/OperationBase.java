package PrilaTix;

/** Base of the connector operations. */
public abstract class OperationBase {
}
