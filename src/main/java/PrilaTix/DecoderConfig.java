package PrilaTix;

/**
 * Decoding options handed to SignedData; it has none yet.
 */
class DecoderConfig {
}
