package PrilaTix;

/** Mode handed to a ByteStreamCodec. */
public interface Mode {
}
