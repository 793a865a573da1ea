package PrilaTix;

/**
 * Decoding options handed to PacketDecoder; it has none yet.
 */
class DecoderConfig {
}
