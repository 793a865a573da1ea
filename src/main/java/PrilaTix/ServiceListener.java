package PrilaTix;

/**
 * Marks a formatter of a service's output.
 */
public interface ServiceListener {
}
