package PrilaTix;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which decrypts the bytes from the wrapped InputStream.
 */
class DecryptingInputStream extends InputStream {
    InputStream source;
    CipherKeys cipherState;
    long crc;
    long lastModTime;

    /**
     * Initiates the instance and stores the provided parameters.
     *
     * @param in       Stream
     * @param password Password.
     * @param crc CRC-32 of the entry: its high byte checks the password.
     * @param lastModTime DOS time of the entry: its high byte checks the password when the CRC follows the data.
     * @throws IOException if occurs.
     */
    public DecryptingInputStream(InputStream in, byte[] password, long crc, long lastModTime) throws IOException {
        source = in;
        cipherState = new CipherKeys(password);
        this.crc = crc;
        this.lastModTime = lastModTime;

        verifyHeader();
    }

    /**
     * Reads the 12-byte header and checks its last byte against the CRC or the time.
     *
     * @throws IOException if occurs.
     */
    private void verifyHeader() throws IOException {
        for (int i = 0; i < 12; i++) {
            int a = source.read();

            if (i == 11) {
                byte checkByte = (byte) (a ^ cipherState.nextKeyByte());

                if (checkByte != ((byte) (crc >> 24)) &&
                        checkByte != ((byte) (lastModTime >> 8))) {
                    throw new SqlError(105, "The password supplied is incorrect.");
                }
            }

            cipherState.update((byte) (a ^ cipherState.nextKeyByte()));
        }
    }

    /**
     * Reads and decrypts a byte from the stream.
     *
     * @return -1 if no more data, else decrypted data.
     * @throws IOException if occurs.
     */
    @Override
    public int read() throws IOException {
        // Reading the byte from the original stream.
        int i = source.read();

        // Validating the output.
        if (i == -1) {
            return -1;
        }

        // Making data unsigned.
        byte a = (byte) (i & 255);

        // Decrypting the data xoring the scrambling byte.
        a = (byte) (a ^ cipherState.nextKeyByte());

        // Adding a to the crypting scrambling value.
        cipherState.update(a);

        // Returning decrypted value.
        return a & 255;
    }

    /**
     * Reads decrypted bytes from the stream.
     *
     * @param b
     *            The buffer into which the data is read.
     * @param off
     *            The start offset of the data.
     * @param len
     *            The maximum number of bytes to read.
     * @return The number of bytes that were read.
     * @throws IOException if occurs.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Reading data from the original stream.
        int read = source.read(b, off, len);

        for (int x = 0; x < read; x++) {
            // Cutting off the sign.
            b[off + x] = (byte) (b[off + x] & 0xff);

            // Decrypting the data xoring the scrambling byte.
            b[off + x] = (byte) (b[off + x] ^ cipherState.nextKeyByte());

            // Adding a to the crypting scrambling value.
            cipherState.update(b[off + x]);
        }

        // Returns the number of decrypted bytes.
        return read;
    }
}
