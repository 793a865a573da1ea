package PrilaTix;

/** Key handed to a ByteStreamCodec. */
public interface KeyValue {
}
