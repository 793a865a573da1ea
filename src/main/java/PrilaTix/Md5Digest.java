package PrilaTix;

/**
 * Used to calculate a message digest. The process of determining a message
 * digest is as follows:
 * 
 * <ol>
 * <li>Call {@link #reset reset} to reset the internal state of this object
 * (unnecessary if the object is in its initial state).</li>
 * 
 * <li>Call {@link #update update} to feed in any additional message data -
 * repeat as necessary.</li>
 * 
 * <li>Call {@link #digest digest} to obtain the digest value.</li>
 * 
 * <li>Repeat the process as desired from step 1.</li>
 * </ol>
 * 
 */
public class Md5Digest extends HashAlgorithm 
{

    /* State of the calculation, four 32-bit words */
    private int[] state = new int[4];

    /*
     * Counter recording the number of bits processed so far in the
     * (notionally) unbounded input message. Only a 64-bit count is
     * included in the final calculation, held in two 32-bit words.
     */
    private int[] count = new int[2];

    /* Raw message data consists of blocks of 64 bytes (512 bits) */
    private byte[] buffer = new byte[64];

    /**
     * Creates a new message digest object.
     */
    public Md5Digest() 
    {
        // Four 32-bit state words give a 128-bit digest.
        digestBits = 128;

        // Attempt to set to the initial state; a failure here is ignored.
        try 
        {
            reset();
        } catch (Exception e) {}
    }

  

    @Override
    public void reset() 
    {
        // count holds the bit length as [low, high]. Zeroing both restarts the length that digest
        // appends.
        count[1] = count[0] = 0;

        // Fixed MD5 initial chaining values. Changing any of them changes every digest.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        for (int ii = 0; ii < buffer.length; ii += 1)
            buffer[ii] = 0;
    }

    /**
     * Obtains a reference to the state array.
     * 
     * @return The state array.
     */
    public int[] getState() 
    {
        // Returns the live array, not a copy, so writes to it change the running hash.
        return state;
    }

  

    /**
     * Buffers bytes until 64 are available and transforms each full block, so at most 63 bytes
     * stay buffered between calls. Example: with 36 bytes buffered and 100 fed in, 28 fill the
     * buffer, one 64-byte block goes straight through, and 8 remain buffered.
     */
    @Override
    protected void update(byte[] bm, int pos, int count) 
    {
        // Record how full the buffer is (0 - 63)
        int index = (this.count[0] >>> 3) & 0x3f;

        // Update number of bits. The left shift converts the byte
        // count to bits.
        this.count[0] += count << 3;
        // Unsigned carry: if the new low word is below what was added, it wrapped past 2^32, so
        // the high word gains one.
        if (Integer.compareUnsigned(this.count[0], count << 3) < 0)
            this.count[1] += 1;
        // Adds the top three bits of the byte count that the shift dropped. Example: 0x20000000
        // bytes shifts to 0 in the low word, and this adds 1 to the high word.
        this.count[1] += count >>> 29;

        // Space available in buffer is 64 - index.
        int partLen = 64 - index;

        // Stays 0 when the input does not fill the buffer, so all of it is appended at index.
        int i = 0;

        // If there is enough to fill the buffer, process full buffer
        // of data.
        if (count >= partLen) 
        {
            System.arraycopy(bm, pos, buffer, index, partLen);
            // Later whole blocks bypass the buffer through the block copy below.
            transform(buffer);

            // Process bytes in chunks of 64, where possible.
            byte block[] = new byte[64];
            // i + 63 < count admits only whole 64-byte blocks. A shorter tail falls through to the
            // buffer copy.
            for (i = partLen; i + 63 < count; i += 64) 
            {
                System.arraycopy(bm, pos + i, block, 0, block.length);
                transform(block);
            }

            // The buffer has been consumed, so the tail goes to its start.
            index = 0;
        }

        // Copy any remaining data to the buffer
        System.arraycopy(bm, pos + i, buffer, index, count - i);
    }

    /**
     * Finalises the hash calculation. Should be called once all of the
     * message data has been fed into the hash.
     * 
     * @return The calculated hash. It is the caller's responsibility to clear
     *         this array if required.
     */
    @Override
    protected byte[] digest() 
    {
        // A suitable number of bits are required to encode the count at the
        // end
        byte bits[] = encodeLittleEndian(count);

        // Pad out as necessary to leave space for 64 bits
        int index = (count[0] >>> 3) & 0x3f;
        // Pads to 56 mod 64 so the 8-byte length ends a block. Example: index 36 pads 20 bytes to
        // reach 56, while index 60 pads 60 bytes to reach 120 and spills into a second block.
        // padLen is never 0, so the 0x80 marker always fits.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        byte padding[] = new byte[padLen];
        padding[0] = (byte) 0x80;
        for (int i = 1; i < padLen; i += 1)
            padding[i] = 0;

        // Update with the padding and count. The padding is constructed such
        // that the next update will process the buffer data.
        update(padding, 0, padding.length);
        // Uses the length captured before padding. The padding updates have since raised count,
        // and a length taken now would include the padding.
        update(bits, 0, bits.length);

        // Encode the state into a byte array.
        digestValue = encodeLittleEndian(state);

        // State is left as it is, so reset must be called before hashing another message.
        return digestValue;
    }

    /**
     * Mixes one 64-byte block into state in four rounds of sixteen steps. Each step writes the
     * register passed in the fourth argument position. Sixteen words are read, so the block must
     * hold at least 64 bytes.
     */
    private void transform(byte[] block) 
    {
        // Initialise local working variables
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        // Decode the block into sixteen 32-bit words
        int x[] = decodeLittleEndian(block);

        // With the blocks acting as an array, the following operations
        // take place on the blocks in order:
        // 0, 1, 2 ... 15
        int k = 0;
        a = b
                + roundF(b, c, d, a, x[k++], SHIFT_1A, 0xd76aa478 /* T1 */);
        d = a
                + roundF(a, b, c, d, x[k++], SHIFT_1B, 0xe8c7b756 /* T2 */);
        c = d
                + roundF(d, a, b, c, x[k++], SHIFT_1C, 0x242070db /* T3 */);
        b = c
                + roundF(c, d, a, b, x[k++], SHIFT_1D, 0xc1bdceee /* T4 */);
        a = b
                + roundF(b, c, d, a, x[k++], SHIFT_1A, 0xf57c0faf /* T5 */);
        d = a
                + roundF(a, b, c, d, x[k++], SHIFT_1B, 0x4787c62a /* T6 */);
        c = d
                + roundF(d, a, b, c, x[k++], SHIFT_1C, 0xa8304613 /* T7 */);
        b = c
                + roundF(c, d, a, b, x[k++], SHIFT_1D, 0xfd469501 /* T8 */);
        a = b
                + roundF(b, c, d, a, x[k++], SHIFT_1A, 0x698098d8 /* T9 */);
        d = a
                + roundF(a, b, c, d, x[k++], SHIFT_1B, 0x8b44f7af /* T10 */);
        c = d
                + roundF(d, a, b, c, x[k++], SHIFT_1C, 0xffff5bb1 /* T11 */);
        b = c
                + roundF(c, d, a, b, x[k++], SHIFT_1D, 0x895cd7be /* T12 */);
        a = b
                + roundF(b, c, d, a, x[k++], SHIFT_1A, 0x6b901122 /* T13 */);
        d = a
                + roundF(a, b, c, d, x[k++], SHIFT_1B, 0xfd987193 /* T14 */);
        c = d
                + roundF(d, a, b, c, x[k++], SHIFT_1C, 0xa679438e /* T15 */);
        b = c
                + roundF(c, d, a, b, x[k++], SHIFT_1D, 0x49b40821 /* T16 */);

        // 1, 6, 11, 0, 5, 10, 15, 4, 9, 14, 3, 8, 13, 2, 7, 12
        k = 1;
        a = b
                + roundG(b, c, d, a, x[k], SHIFT_2A, 0xf61e2562 /* T17 */);
        k = (k + 5) % 16;
        d = a
                + roundG(a, b, c, d, x[k], SHIFT_2B, 0xc040b340 /* T18 */);
        k = (k + 5) % 16;
        c = d
                + roundG(d, a, b, c, x[k], SHIFT_2C, 0x265e5a51 /* T19  */);
        k = (k + 5) % 16;
        b = c
                + roundG(c, d, a, b, x[k], SHIFT_2D, 0xe9b6c7aa /* T20 */);
        k = (k + 5) % 16;
        a = b
                + roundG(b, c, d, a, x[k], SHIFT_2A, 0xd62f105d /* T21 */);
        k = (k + 5) % 16;
        d = a
                + roundG(a, b, c, d, x[k], SHIFT_2B, 0x02441453 /* T22 */);
        k = (k + 5) % 16;
        c = d
                + roundG(d, a, b, c, x[k], SHIFT_2C, 0xd8a1e681 /* T23 */);
        k = (k + 5) % 16;
        b = c
                + roundG(c, d, a, b, x[k], SHIFT_2D, 0xe7d3fbc8 /* T24 */);
        k = (k + 5) % 16;
        a = b
                + roundG(b, c, d, a, x[k], SHIFT_2A, 0x21e1cde6 /* T25 */);
        k = (k + 5) % 16;
        d = a
                + roundG(a, b, c, d, x[k], SHIFT_2B, 0xc33707d6 /* T26 */);
        k = (k + 5) % 16;
        c = d
                + roundG(d, a, b, c, x[k], SHIFT_2C, 0xf4d50d87 /* T27 */);
        k = (k + 5) % 16;
        b = c
                + roundG(c, d, a, b, x[k], SHIFT_2D, 0x455a14ed /* T28 */);
        k = (k + 5) % 16;
        a = b
                + roundG(b, c, d, a, x[k], SHIFT_2A, 0xa9e3e905 /* T29 */);
        k = (k + 5) % 16;
        d = a
                + roundG(a, b, c, d, x[k], SHIFT_2B, 0xfcefa3f8 /* T30 */);
        k = (k + 5) % 16;
        c = d
                + roundG(d, a, b, c, x[k], SHIFT_2C, 0x676f02d9 /* T31 */);
        k = (k + 5) % 16;
        b = c
                + roundG(c, d, a, b, x[k], SHIFT_2D, 0x8d2a4c8a /* T32 */);

        // 5, 8, 11, 14, 1, 4, 7, 10, 13, 0, 3, 6, 9, 12, 15, 2
        k = 5;
        a = b
                + roundH(b, c, d, a, x[k], SHIFT_3A, 0xfffa3942 /* T33 */);
        k = (k + 3) % 16;
        d = a
                + roundH(a, b, c, d, x[k], SHIFT_3B, 0x8771f681 /* T34 */);
        k = (k + 3) % 16;
        c = d
                + roundH(d, a, b, c, x[k], SHIFT_3C, 0x6d9d6122 /* T35 */);
        k = (k + 3) % 16;
        b = c
                + roundH(c, d, a, b, x[k], SHIFT_3D, 0xfde5380c /* T36 */);
        k = (k + 3) % 16;
        a = b
                + roundH(b, c, d, a, x[k], SHIFT_3A, 0xa4beea44 /* T37 */);
        k = (k + 3) % 16;
        d = a
                + roundH(a, b, c, d, x[k], SHIFT_3B, 0x4bdecfa9 /* T38 */);
        k = (k + 3) % 16;
        c = d
                + roundH(d, a, b, c, x[k], SHIFT_3C, 0xf6bb4b60 /* T39 */);
        k = (k + 3) % 16;
        b = c
                + roundH(c, d, a, b, x[k], SHIFT_3D, 0xbebfbc70 /* T40 */);
        k = (k + 3) % 16;
        a = b
                + roundH(b, c, d, a, x[k], SHIFT_3A, 0x289b7ec6 /* T41 */);
        k = (k + 3) % 16;
        d = a
                + roundH(a, b, c, d, x[k], SHIFT_3B, 0xeaa127fa /* T42 */);
        k = (k + 3) % 16;
        c = d
                + roundH(d, a, b, c, x[k], SHIFT_3C, 0xd4ef3085 /* T43 */);
        k = (k + 3) % 16;
        b = c
                + roundH(c, d, a, b, x[k], SHIFT_3D, 0x04881d05 /* T44 */);
        k = (k + 3) % 16;
        a = b
                + roundH(b, c, d, a, x[k], SHIFT_3A, 0xd9d4d039 /* T45 */);
        k = (k + 3) % 16;
        d = a
                + roundH(a, b, c, d, x[k], SHIFT_3B, 0xe6db99e5 /* T46 */);
        k = (k + 3) % 16;
        c = d
                + roundH(d, a, b, c, x[k], SHIFT_3C, 0x1fa27cf8 /* T47 */);
        k = (k + 3) % 16;
        b = c
                + roundH(c, d, a, b, x[k], SHIFT_3D, 0xc4ac5665 /* T48 */);

        // 0, 7, 14, 5, 12, 3, 10, 1, 8, 15, 6, 13, 4, 11, 2, 9
        k = 0;
        a = b
                + roundI(b, c, d, a, x[k], SHIFT_4A, 0xf4292244 /* T49 */);
        k = (k + 7) % 16;
        d = a
                + roundI(a, b, c, d, x[k], SHIFT_4B, 0x432aff97 /* T50 */);
        k = (k + 7) % 16;
        c = d
                + roundI(d, a, b, c, x[k], SHIFT_4C, 0xab9423a7 /* T51 */);
        k = (k + 7) % 16;
        b = c
                + roundI(c, d, a, b, x[k], SHIFT_4D, 0xfc93a039 /* T52 */);
        k = (k + 7) % 16;
        a = b
                + roundI(b, c, d, a, x[k], SHIFT_4A, 0x655b59c3 /* T53 */);
        k = (k + 7) % 16;
        d = a
                + roundI(a, b, c, d, x[k], SHIFT_4B, 0x8f0ccc92 /* T54 */);
        k = (k + 7) % 16;
        c = d
                + roundI(d, a, b, c, x[k], SHIFT_4C, 0xffeff47d /* T55 */);
        k = (k + 7) % 16;
        b = c
                + roundI(c, d, a, b, x[k], SHIFT_4D, 0x85845dd1 /* T56 */);
        k = (k + 7) % 16;
        a = b
                + roundI(b, c, d, a, x[k], SHIFT_4A, 0x6fa87e4f /* T57 */);
        k = (k + 7) % 16;
        d = a
                + roundI(a, b, c, d, x[k], SHIFT_4B, 0xfe2ce6e0 /* T58 */);
        k = (k + 7) % 16;
        c = d
                + roundI(d, a, b, c, x[k], SHIFT_4C, 0xa3014314 /* T59 */);
        k = (k + 7) % 16;
        b = c
                + roundI(c, d, a, b, x[k], SHIFT_4D, 0x4e0811a1 /* T60 */);
        k = (k + 7) % 16;
        a = b
                + roundI(b, c, d, a, x[k], SHIFT_4A, 0xf7537e82 /* T61 */);
        k = (k + 7) % 16;
        d = a
                + roundI(a, b, c, d, x[k], SHIFT_4B, 0xbd3af235 /* T62 */);
        k = (k + 7) % 16;
        c = d
                + roundI(d, a, b, c, x[k], SHIFT_4C, 0x2ad7d2bb /* T63 */);
        k = (k + 7) % 16;
        b = c
                + roundI(c, d, a, b, x[k], SHIFT_4D, 0xeb86d391 /* T64 */);

        // Adding to the prior state, rather than replacing it, chains this block onto the earlier
        // ones. int addition wraps mod 2^32.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    //
    // The round steps of F, G, H and I
    //

    private int roundF(int b, int c, int d, int a, int xk, int s, int ti) {
        // FF(b,c,d) = (b & c) | ((~b) & d)
        return ((((b & c) | ((~b) & d)) + a + xk + ti) << s)
                | (((b & c) | ((~b) & d)) + a + xk + ti) >>> (32 - s);
    }

    /**
     * Each round function adds, then rotates left by s by combining << s with >>> (32 - s). All
     * shift constants lie between 4 and 23, so neither shift is 0 or 32.
     */
    private int roundG(int b, int c, int d, int a, int xk, int s, int ti) {
        // GG(b,c,d) = (b & d) | (c & (~d))
        return (((b & d) | (c & (~d))) + a + xk + ti << s)
                | ((b & d) | (c & (~d))) + a + xk + ti >>> (32 - s);
    }

    private int roundH(int b, int c, int d, int a, int xk, int s, int ti) {
        // HH(b, c, d) = b ^ c ^ d
        return (((b ^ c ^ d) + a + xk + ti) << s)
                | ((b ^ c ^ d) + a + xk + ti) >>> (32 - s);
    }

    private int roundI(int b, int c, int d, int a, int xk, int s, int ti) {
        // II(b, c, d) = c ^ ( b | (~d) )
        return (((c ^ (b | ~d)) + a + xk + ti) << s)
                | ((c ^ (b | ~d)) + a + xk + ti) >>> (32 - s);
    }

    //
    // Conversion routines
    //

    private byte[] encodeLittleEndian(int[] input) {
        int bytes = 4;
        int size = bytes * input.length;
        int index1 = 0, index2 = 0;
        byte output[] = new byte[size];

        while (index1 < size) {
            // Low byte first: the word 0x67452301 becomes bytes 01 23 45 67. The count array [low,
            // high] therefore yields the 8-byte length low byte first.
            output[index1++] = (byte) input[index2];
            output[index1++] = (byte) (input[index2] >>> 8);
            output[index1++] = (byte) (input[index2] >>> 16);
            output[index1++] = (byte) (input[index2] >>> 24);
            index2++;
        }

        return output;
    }

    /**
     * Reads length / 4 words. Bytes beyond a multiple of four are ignored.
     */
    private int[] decodeLittleEndian(byte[] bytes) {
        int size = bytes.length / 4;
        int[] output = new int[size];
        int index = 0;

        for (int i = 0; i < size; i++) {
            // The masks undo sign extension: byte 0x80 promotes to 0xFFFFFF80, which would
            // otherwise set the upper bits.
            output[i] = (bytes[index++] & 0xff)
                    | (bytes[index++] << 8 & 0xff00)
                    | (bytes[index++] << 16 & 0xff0000)
                    | (bytes[index++] << 24 & 0xff000000);
        }

        return output;
    }

    //
    // Constants for transforms
    //

    // F() : Shift bits per iteration
    private static final int SHIFT_1A = 7;

    private static final int SHIFT_1B = 12;

    private static final int SHIFT_1C = 17;

    private static final int SHIFT_1D = 22;

    // G() : Shift bits per iteration
    private static final int SHIFT_2A = 5;

    private static final int SHIFT_2B = 9;

    private static final int SHIFT_2C = 14;

    private static final int SHIFT_2D = 20;

    // H() : Shift bits per iteration
    private static final int SHIFT_3A = 4;

    private static final int SHIFT_3B = 11;

    private static final int SHIFT_3C = 16;

    private static final int SHIFT_3D = 23;

    // I() : Shift bits per iteration
    private static final int SHIFT_4A = 6;

    private static final int SHIFT_4B = 10;

    private static final int SHIFT_4C = 15;

    private static final int SHIFT_4D = 21;
}
