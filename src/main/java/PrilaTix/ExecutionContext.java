package PrilaTix;

/**
 * The context a query runs in, passed through to the steps that need it.
 */
class ExecutionContext {
}
