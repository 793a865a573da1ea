package PrilaTix;

/**
 * Listener of a {@link BufferWrapper}.
 */
public interface BufferListener {
    void onData(byte[] data, String label, int count);

    void onEvent(int id, String message);

    void onEnd();
}
