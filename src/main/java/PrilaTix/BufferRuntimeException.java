package PrilaTix;

/**
 * Unchecked wrapper of a buffer error.
 */
public class BufferRuntimeException extends RuntimeException {
    public BufferRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
