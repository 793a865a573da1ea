/*
 * Receives bytes in chunks, each given as an array with an offset and length.
 */
package PrilaTix;

interface ChunkWriter {
    void write(byte[] data, int offset, int length);
}
