/*
 * Checks three parts of the zip coding by direct calls: the key lengths for each AES strength
 * level, the code lengths a Huffman tree assigns to its leaves, and that BufferedCoder stops at
 * the end of its input range.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ZipCodingTest {
    @Test
    void aesStrengthGivesKeyLengthsPerLevel() throws IOException {
        // Each pair holds the key length and half key length for levels 1 to 3.
        int[][] expected = {{16, 8}, {24, 12}, {32, 16}};
        for (int level = 1; level <= 3; level++) {
            AesStrength s = new AesStrength(level);
            assertEquals(expected[level - 1][0], s.getKeyLength());
            assertEquals(expected[level - 1][1], s.getHalfKeyLength());
        }
        IOException e = assertThrows(IOException.class, () -> new AesStrength(4));
        assertEquals("Unknown level of AES encryption strength.", e.getMessage());
    }

    @Test
    void huffmanTreeWritesCodeLengths() {
        // Each leaf takes a weight and a symbol index; the leaf of weight 5 sits at depth 1 and
        // the other two at depth 2, which gives lengths 1, 2, 2, and the root weight is 5 + 2 + 1
        // = 8.
        TreeNode root = new TreeNode(new TreeNode(5, 0), new TreeNode(new TreeNode(2, 1), new TreeNode(1, 2)));
        byte[] lengths = new byte[3];
        root.writeCodes(lengths, 0);
        assertArrayEquals(new byte[] {1, 2, 2}, lengths);
        assertEquals(8, root.weight);
    }

    @Test
    void coderReadsNoByteBeyondItsInputRangeWhileOutputIsPending() {
        BufferedCoder c = new BufferedCoder() {
            public int process(byte[] input, int start, int length) {
                return 0;
            }
        };
        c.coder = new BitCoder();
        // The range covers only the first two bytes, so readByte returns 1 and 2 and then -1,
        // never reading the third byte while bits are still pending in the coder.
        c.setInputRange(new byte[] {1, 2, 3}, 0, 2);
        c.coder.writeBits(1, 3);
        assertEquals(1, c.readByte());
        assertEquals(2, c.readByte());
        assertEquals(-1, c.readByte());
    }
}
