package PrilaTix;

import java.io.IOException;

/**
 * Calculates the key length and half key length.
 */
class AesStrength {

    private int keyLength = 0;
    private int halfKeyLength = 0;

    /**
     * keyLength.
     *
     * @return The key length.
     */
    public int getKeyLength() {
        return keyLength;
    }

    /**
     * halfKeyLength.
     *
     * @return The half key length.
     */
    public int getHalfKeyLength() {
        return halfKeyLength;
    }

    /**
     * Initiates a new instance based on the level property.
     *
     * @param level Encryption level.
     * @throws IOException if occurs.
     */
    public AesStrength(int level) throws IOException {
        if (level == 3) {
            keyLength = 32;
        } else if (level == 2) {
            keyLength = 24;
        } else if (level == 1) {
            keyLength = 16;
        } else {
            throw new IOException("Unknown level of AES encryption strength.");
        }

        halfKeyLength = keyLength / 2;
    }
}
