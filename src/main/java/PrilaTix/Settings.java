package PrilaTix;

/** Settings handed to a ByteStreamCodec. */
public interface Settings {
}
