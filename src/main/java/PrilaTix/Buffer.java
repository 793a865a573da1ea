package PrilaTix;

/**
 * Receives the events of a {@link NativeBuffer}.
 */
public interface Buffer {
    void onData(byte[] data, String label, int count);

    void onEvent(int id, String message);

    void onEnd();
}
