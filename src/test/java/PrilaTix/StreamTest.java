/*
 * Tests three stream and transform classes. DecryptingInputStream decrypts a stored ZIP entry.
 * MicCalculatingInputStream passes through a header, a blank line and the body while digesting
 * them. CompressionTransform's three modes are each read back by the matching platform inflater.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import org.junit.jupiter.api.Test;

class StreamTest {
  // stored entry of "Hello, ZipCrypto!" made by `zip -0 -P secret`: 12-byte header + data, its CRC and DOS time
  static final byte[] ENTRY = HexFormat.of().parseHex("53afdc0ce2b9e39b9f85e898883599bf8cce90cef2811f1ac8064f1cf2");

  @Test
  void zipCryptoDecrypts() throws Exception {
    InputStream in = new DecryptingInputStream(new ByteArrayInputStream(ENTRY), "secret".getBytes(), 0x81c099d8L, 0xf0cL);
    byte[] out = new byte[17];
    // A single-byte read followed by a bulk read exercises both read paths over the 17 plaintext
    // bytes.
    out[0] = (byte) in.read();
    assertEquals(16, in.read(out, 1, 16));
    assertEquals("Hello, ZipCrypto!", new String(out));
    assertEquals(-1, in.read());
    // A wrong password fails in the constructor, with error code 105.
    SqlError e = assertThrows(SqlError.class,
        () -> new DecryptingInputStream(new ByteArrayInputStream(ENTRY), "wrong".getBytes(), 0x81c099d8L, 0xf0cL));
    assertEquals(105, e.getCode());
  }

  @Test
  void micForEachAlgorithm() throws Exception {
    String[] names = {"SHA-1", "MD5", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
    // Algorithm codes 1 to 6 index into names, so alg 1 is SHA-1 and alg 4 is SHA-256.
    for (int alg = 1; alg <= 6; alg++) {
      MicCalculatingInputStream in = new MicCalculatingInputStream(new ByteArrayInputStream("hello".getBytes()), "Content-Type: text/plain", alg);
      // The stream outputs the header, then CRLF CRLF, then the body, and the digest is taken over
      // those same bytes.
      assertEquals("Content-Type: text/plain\r\n\r\nhello", new String(in.readAllBytes()));
      byte[] expected = MessageDigest.getInstance(names[alg - 1]).digest("Content-Type: text/plain\r\n\r\nhello".getBytes());
      // Labels are the lowercase algorithm names, except SHA-1, which is written as sha1.
      String label = names[alg - 1].toLowerCase().replace("sha-1", "sha1");
      // The MIC string is the Base64 digest, a comma and space, the label and a CRLF.
      assertEquals(Base64.getEncoder().encodeToString(expected) + ", " + label + "\r\n", in.getMicString());
    }
    // This header already ends in CRLF and is checked against a fixed MIC string.
    MicCalculatingInputStream sha1 = new MicCalculatingInputStream(new ByteArrayInputStream("hello".getBytes()), "Content-Type: text/plain\r\n", 1);
    sha1.readAllBytes();
    assertEquals("HW5AunThjxvLTEaD0amCr5V31j4=, sha1\r\n", sha1.getMicString());
  }

  @Test
  void compressionRoundTrips() throws Exception {
    byte[] data = new byte[5000];
    for (int i = 0; i < data.length; i++) {
      // The data is a mixed byte pattern; for example, i = 10 gives 3 × 10 = 30.
      data[i] = (byte) (i % 7 * i);
    }
    CompressionTransform t = new CompressionTransform(null, null);
    t.setMode(CompressionTransform.MODE_GZIP);
    byte[] gz = t.compress(data);
    assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes());
    assertArrayEquals(data, t.decompress(gz));
    t.setMode(CompressionTransform.MODE_DEFLATE);
    byte[] raw = t.compress(data);
    // DEFLATE mode produces raw deflate with no wrapper, which is why the Inflater is built with
    // nowrap set.
    assertArrayEquals(data, new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true)).readAllBytes());
    assertArrayEquals(data, t.decompress(raw));
    t.setMode(CompressionTransform.MODE_ZIP);
    byte[] zlib = t.compress(data);
    // ZIP mode produces zlib-wrapped data, which the default Inflater reads.
    assertArrayEquals(data, new InflaterInputStream(new ByteArrayInputStream(zlib)).readAllBytes());
    assertArrayEquals(data, t.decompress(zlib));
    // Still in ZIP mode, decompressing the raw deflate output without a zlib header fails with a
    // CryptoException.
    assertThrows(CryptoException.class, () -> t.decompress(raw));
  }
}
