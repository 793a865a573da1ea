package PrilaTix;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Byte helpers.
 */
class Codec {
    static byte[] slice(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    static byte[] encode(String text, String charset) {
        return text == null ? null : text.getBytes(Charset.forName(charset));
    }
}
