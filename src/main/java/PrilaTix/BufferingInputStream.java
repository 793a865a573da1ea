package PrilaTix;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>BufferingInputStream</code> class reads bytes from a data channel through a buffer.
 */
class BufferingInputStream extends InputStream {

    /**
     * Data source.
     */
    private DataChannel source = null;
    /**
     * buffer.
     */
    protected byte[] buffer = new byte[131072];
    /**
     * position.
     */
    protected int position;
    /**
     * limit.
     */
    protected int limit;

    /**
     * Initiates a new instance and stores the source.
     *
     * @param net
     *            The channel used for reading.
     */
    BufferingInputStream(DataChannel net) {
        source = net;
    }

    /**
     * Returns an octet read from the source.
     *
     * @return A single byte of data, or -1 if the stream did not provide more
     *         data.
     * @throws IOException if occurs.
     */
    @Override
    public int read() throws IOException {
        if (position >= limit) {
            fillBuffer();

            // the EOF was read.
            if (limit == 0) {
                return -1;
            }
        }

        return (buffer[position++] & 255);
    }

    /**
     * Reads bytes from the source.
     *
     * @param b The buffer into which the data is read.
     * @return The number of bytes that were read.
     * @throws IOException if occurs.
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads bytes from the source.
     *
     * @param b   The buffer into which the data is read.
     * @param off The start offset of the data.
     * @param len The number of bytes to read.
     * @return The number of bytes that were read.
     * @throws IOException if occurs.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Validating the buffer.
        if (b == null) {
            throw new NullPointerException();
        }

        // Checks the constraints.
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }

        // Validates the length.
        if (len == 0) {
            return 0;
        }

        // Reads at least one byte.
        int data = read();

        // Nothing more to read?
        if (data == -1) {
            return -1;
        }

        // Saving first byte into the buffer.
        b[off] = (byte) data;
        int x = 1;

        // This sequence ignore the exceptions.
        try {
            // Reading data until we have enough data.
            for (; x < len; x++) {
                data = read();
                if (data == -1) {
                    return x;
                }
                b[off + x] = (byte) data;
            }
        } catch (IOException e) {
            /* ignore */
        }

        // Return number of bytes read.
        return x;
    }

    /**
     * Refills the buffer from the source.
     *
     * @throws AsnException
     *             If there is no source.
     */
    protected void fillBuffer() throws AsnException {
        if (source == null) {
            throw new AsnException(105, ConstantStorage.getMessage(105));
        }

        // Zero all pointers.
        position = 0;
        limit = 0;

        // Trying to get more data from the source.
        int result = source.read(buffer, 131072);

        // Was the data retrieved?
        if (result > 0) {
            limit = result;
        }
    }
}
