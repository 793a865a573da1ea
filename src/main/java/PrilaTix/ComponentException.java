package PrilaTix;

/**
 * Unchecked wrapper of a component error.
 */
public class ComponentException extends RuntimeException {
    public ComponentException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
