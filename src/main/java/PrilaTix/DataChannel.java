package PrilaTix;

/**
 * A source of bytes read in blocks.
 */
interface DataChannel {
    /**
     * Reads up to max bytes into buf.
     *
     * @return the number of bytes read; 0 or less at the end of the data.
     */
    int read(byte[] buf, int max);
}
