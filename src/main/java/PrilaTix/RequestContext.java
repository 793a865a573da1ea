package PrilaTix;

/**
 * The context of a request of an operation.
 * (proto: written with only what its files use; the core branch writes the full one.)
 */
public class RequestContext {
}
