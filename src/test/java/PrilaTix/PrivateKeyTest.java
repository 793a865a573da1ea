/*
 * Builds DSA and EC keys with the JDK and encodes them by hand in the DER and SSH layouts the key
 * classes read. It then checks that the parsed keys equal the originals. It also feeds one
 * malformed byte string to three parsers. The der, hex and integer encoders come from
 * AsnStructuresTest; the two local helpers cover padding and SSH strings.
 */
package PrilaTix;

import static PrilaTix.AsnStructuresTest.der;
import static PrilaTix.AsnStructuresTest.hex;
import static PrilaTix.AsnStructuresTest.integer;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import org.junit.jupiter.api.Test;

class PrivateKeyTest {

  /**
   * Returns exactly len big-endian bytes, because toByteArray may add a leading sign byte or come
   * out shorter. A 32-byte value with its top bit set comes back as 33 bytes, so copying starts at
   * index 1. A 31-byte value is copied to index 1, leaving a zero in front.
   */
  private static byte[] unsigned(BigInteger v, int len) {
    byte[] b = v.toByteArray();
    byte[] r = new byte[len];
    System.arraycopy(b, Math.max(0, b.length - len), r, Math.max(0, len - b.length), Math.min(len, b.length));
    return r;
  }

  /**
   * Writes an SSH string: a 4-byte big-endian length (ByteBuffer's default order) followed by the
   * bytes.
   */
  private static void sshString(ByteArrayOutputStream o, byte[] b) {
    o.writeBytes(ByteBuffer.allocate(4).putInt(b.length).array());
    o.writeBytes(b);
  }

  @Test
  void dsaAndEcKeysMadeByTheJdkLoad() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(2048);
    KeyPair kp = g.generateKeyPair();
    DSAParams p = ((DSAPublicKey) kp.getPublic()).getParams();
    BigInteger y = ((DSAPublicKey) kp.getPublic()).getY(), x = ((DSAPrivateKey) kp.getPrivate()).getX();

    // OpenSSL "DSA PRIVATE KEY": SEQUENCE { 0, p, q, g, y, x }
    DsaKeyParams dsa = new DsaKeyParams(der(0x30, integer(BigInteger.ZERO), integer(p.getP()), integer(p.getQ()),
        integer(p.getG()), integer(y), integer(x)), null);
    assertEquals(kp.getPublic(), dsa.publicKey);
    assertEquals(kp.getPrivate(), dsa.privateKey);

    // SSH "ssh-dss" public key blob
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    sshString(blob, "ssh-dss".getBytes());
    for (BigInteger v : new BigInteger[] {p.getP(), p.getQ(), p.getG(), y}) {
      // toByteArray keeps any sign byte, so each value is written as a non-negative signed
      // integer.
      sshString(blob, v.toByteArray());
    }
    ByteSource in = new ByteSource(blob.toByteArray());
    // readBlock consumes the leading name string, so SshDsaKeyParams continues from p in the same
    // source.
    assertEquals("ssh-dss", new String(in.readBlock()));
    SshDsaKeyParams ssh = new SshDsaKeyParams(in, null);
    assertEquals(kp.getPublic(), ssh.publicKey);
    // The blob holds only public values, so no private key results.
    assertNull(ssh.privateKey);

    // SEC 1 ECPrivateKey: SEQUENCE { 1, d, [0] curve, [1] public point }
    KeyPairGenerator eg = KeyPairGenerator.getInstance("EC");
    eg.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair ek = eg.generateKeyPair();
    ECPublicKey q = (ECPublicKey) ek.getPublic();
    // The private value and both coordinates are padded to 32 bytes, the field size of secp256r1.
    byte[] sec1 = der(0x30, hex("02 01 01"), der(4, unsigned(((ECPrivateKey) ek.getPrivate()).getS(), 32)),
        der(0xA0, hex("06 08 2A 86 48 CE 3D 03 01 07")),
        der(0xA1, der(3, hex("00 04"), unsigned(q.getW().getAffineX(), 32), unsigned(q.getW().getAffineY(), 32))));
    PrivateKeyParser ec = new PrivateKeyParser(sec1, null);
    assertEquals(((ECPrivateKey) ek.getPrivate()).getS(), ((ECPrivateKey) ec.privateKey).getS());
    assertEquals(q, ec.publicKey);
  }

  @Test
  void brokenKeysGiveError280() {
    byte[] junk = hex("04 03 01 02 03");
    // All three parsers report code 280, though each throws its own exception type.
    assertEquals(280, assertThrows(KeyException.class, () -> new DsaKeyParams(junk, null)).getCode());
    assertEquals(280, assertThrows(AsnException.class, () -> new PrivateKeyParser(junk, null)).getCode());
    assertEquals(280, assertThrows(CryptoException.class, () -> new SshDsaKeyParams(new ByteSource(junk), null)).getCode());
  }
}
