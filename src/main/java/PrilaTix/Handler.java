package PrilaTix;

/** Handler handed to a ByteStreamCodec. */
public interface Handler {
}
