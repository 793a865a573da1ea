/*
 * Checks ASN.1 and packet structure classes by decoding hand-built or generated DER data and
 * re-encoding it byte for byte. Inputs come from the der helper, hex strings, and RSA keys and
 * signatures freshly generated through the Java security API. Several tests feed decoders a few
 * bytes at a time to check incremental decoding and the decoded flag. Others check the error codes
 * for rejected input.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class AsnStructuresTest {

  /**
   * Spaces are only for readability and are stripped before parsing.
   */
  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s.replace(" ", ""));
  }

  /** A DER element built independently of the code under test. */
  static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream c = new ByteArrayOutputStream();
    for (byte[] p : parts) {
      c.writeBytes(p);
    }
    int n = c.size();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(tag);
    // Length uses the short form below 128, 0x81 plus one byte up to 255, and 0x82 plus two bytes
    // from 256. ByteArrayOutputStream.write keeps the low 8 bits, so n = 300 is written as 82 01
    // 2C.
    if (n >= 256) {
      o.write(0x82);
      o.write(n >> 8);
    } else if (n >= 128) {
      o.write(0x81);
    }
    o.write(n);
    o.writeBytes(c.toByteArray());
    return o.toByteArray();
  }

  static byte[] integer(BigInteger v) {
    // BigInteger.toByteArray gives minimal two's-complement bytes, the form DER uses for INTEGER
    // content.
    return der(2, v.toByteArray());
  }

  /**
   * The decoder must consume the whole input, set decoded and re-encode to identical bytes before
   * the dotted string is returned.
   */
  private static String decodeOid(byte[] b) {
    OidDecoder d = new OidDecoder();
    assertEquals(b.length, d.decode(b, 0));
    assertTrue(d.decoded);
    AsnWriter w = new AsnWriter();
    d.encode(w);
    assertArrayEquals(b, w.toByteArray());
    return d.oidString;
  }

  @Test
  void oidDecodesAndEncodesIncludingArcsUnderTwo() {
    assertEquals("1.2.840.113549.1.1.11", decodeOid(hex("06 09 2A 86 48 86 F7 0D 01 01 0B")));
    // The first arc is 2 and the second is above 39, the case where the first two arcs share one
    // encoded value.
    assertEquals("2.999.3", decodeOid(hex("06 03 88 37 03")));
    // An OID with empty content is rejected with code 446.
    AsnException e = assertThrows(AsnException.class, () -> new OidDecoder().decode(hex("06 00"), 0));
    assertEquals(446, e.getCode());
  }

  @Test
  void signedDataShapeDecodesFedInPieces() {
    // A SEQUENCE of five elements, the fourth built with der(0xA0, ...).
    byte[] data = der(0x30, hex("02 01 01"), hex("31 0F 30 0D 06 09 60 86 48 01 65 03 04 02 01 05 00"),
        hex("30 0B 06 09 2A 86 48 86 F7 0D 01 07 01"), der(0xA0, hex("30 03 02 01 05")), hex("31 00"));
    SignedData d = new SignedData();
    // Three-byte pieces: decoded must stay false until the last piece, and each call must report
    // its whole piece as consumed.
    for (int i = 0; i < data.length; i += 3) {
      byte[] piece = Arrays.copyOfRange(data, i, Math.min(i + 3, data.length));
      assertFalse(d.decoded);
      assertEquals(piece.length, d.decode(piece, 0));
    }
    assertTrue(d.decoded);
    // The A0-tagged element fills certificates, while crls stays absent.
    assertTrue(d.certificates.isPresent());
    assertFalse(d.crls.isPresent());
    assertEquals(1, d.version.version);
    AsnWriter w = new AsnWriter();
    d.encode(w);
    assertArrayEquals(data, w.toByteArray());
  }

  @Test
  void rsaPrivateKeyDecodesAndReencodes() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
    // getEncoded yields PKCS#8. After the sequence header and the version, the first readBytes
    // passes the algorithm identifier, and the second returns the PKCS#1 key bytes inside the
    // octet string.
    AsnWriter r = new AsnWriter(k.getEncoded());
    r.enterSequence();
    r.skipVersion();
    r.readBytes();
    byte[] pkcs1 = r.readBytes();

    RsaPrivateKey b = new RsaPrivateKey();
    b.decode(pkcs1, 0);
    assertTrue(b.decoded);
    assertFalse(b.otherPrimeInfos.isPresent());
    // DER integer content is two's complement, which is the form the BigInteger constructor reads.
    assertEquals(k.getModulus(), new BigInteger(b.modulus.content));
    assertEquals(k.getPrivateExponent(), new BigInteger(b.privateExponent.content));
    assertEquals(k.getCrtCoefficient(), new BigInteger(b.coefficient.content));
    AsnWriter w = new AsnWriter();
    b.encode(w);
    assertArrayEquals(pkcs1, w.toByteArray());

    // with otherPrimeInfos, which must be written back as a SEQUENCE
    int[] h = AsnWriter.header(pkcs1, 0, pkcs1.length);
    // h[1] is used as the offset where the outer content starts. That content is rewrapped with
    // one extra trailing SEQUENCE so that otherPrimeInfos is present.
    byte[] multi = der(0x30, Arrays.copyOfRange(pkcs1, h[1], pkcs1.length), hex("30 05 30 03 02 01 07"));
    RsaPrivateKey m = new RsaPrivateKey();
    m.decode(multi, 0);
    assertTrue(m.otherPrimeInfos.isPresent());
    w = new AsnWriter();
    m.encode(w);
    assertArrayEquals(multi, w.toByteArray());
  }

  @Test
  void taggedValueListRoundTrips() {
    byte[] data = hex("89 08 04 06 04 01 41 04 01 42");
    // Deserializing and then serializing must give back the original bytes, and a second instance
    // must parse that output to the same values.
    ByteVectorValue v = new ByteVectorValue();
    v.deserialize(data);
    assertEquals(List.of("A", "B"), v.getParsedValues());
    assertTrue(v.isFlagSet());
    assertArrayEquals(data, v.serialize());
    ByteVectorValue again = new ByteVectorValue();
    again.deserialize(v.serialize());
    assertEquals(v.getParsedValues(), again.getParsedValues());
  }

  private static KeyPurpose purpose(String oid) {
    KeyPurpose p = new KeyPurpose();
    p.oid = oid;
    return p;
  }

  @Test
  void extendedKeyUsageEncodesAndDecodes() {
    ExtKeyUsageSyntax e = new ExtKeyUsageSyntax();
    e.addPurpose(purpose("1.3.6.1.5.5.7.3.1"));
    e.addPurpose(purpose("1.3.6.1.5.5.7.3.2"));
    PacketBuffer out = new PacketBuffer();
    e.encode(out);
    byte[] expected = hex("30 14 06 08 2B 06 01 05 05 07 03 01 06 08 2B 06 01 05 05 07 03 02");
    assertArrayEquals(expected, out.toBytes());

    ExtKeyUsageSyntax d = new ExtKeyUsageSyntax();
    d.decode(new PacketBuffer(expected));
    assertEquals(2, d.purposes.size());
    assertEquals("1.3.6.1.5.5.7.3.2", ((KeyPurpose) d.purposes.get(1)).oid);

    // purposes accepts any object, but encode rejects the String entry with CryptoException code
    // 222.
    d.purposes.add("not a purpose");
    assertEquals(222, assertThrows(CryptoException.class, () -> d.encode(new PacketBuffer())).getCode());
  }

  @Test
  void distinguishedNameIsSequenceOfSets() {
    AttributeTypeAndValue cn = new AttributeTypeAndValue();
    cn.type = "2.5.4.3";
    // valueTag is written as the tag of the attribute value.
    cn.valueTag = 12;
    cn.value = "Test".getBytes();
    RelativeDistinguishedName rdn = new RelativeDistinguishedName();
    rdn.attributes.add(cn);
    RdnSequenceSyntax name = new RdnSequenceSyntax();
    name.addRdn(rdn);
    PacketBuffer out = new PacketBuffer();
    name.encode(out);
    byte[] expected = hex("30 0F 31 0D 30 0B 06 03 55 04 03 0C 04 54 65 73 74");
    assertArrayEquals(expected, out.toBytes());

    RdnSequenceSyntax d = new RdnSequenceSyntax();
    d.decode(new PacketBuffer(expected));
    AttributeTypeAndValue a = (AttributeTypeAndValue) ((RelativeDistinguishedName) d.rdns.get(0)).attributes.get(0);
    assertEquals("2.5.4.3", a.type);
    assertEquals("Test", new String(a.value));
  }

  @Test
  void certificationRequestDecodesAndReencodes() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    KeyPair kp = g.generateKeyPair();
    // The request info holds version 0, the name from the test above, the key's own
    // SubjectPublicKeyInfo and an empty A0 element; it is signed next.
    byte[] cri = der(0x30, hex("02 01 00"), hex("30 0F 31 0D 30 0B 06 03 55 04 03 0C 04 54 65 73 74"),
        kp.getPublic().getEncoded(), der(0xA0));
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign(kp.getPrivate());
    s.update(cri);
    byte[] algId = hex("30 0D 06 09 2A 86 48 86 F7 0D 01 01 0B 05 00");
    // The BIT STRING content starts with a zero byte for unused bits, followed by the signature.
    byte[] bits = der(3, new byte[1], s.sign());
    byte[] csr = der(0x30, cri, algId, bits);

    DataPacket p = new DataPacket();
    p.decode(new PacketBuffer(csr));
    PacketBuffer out = new PacketBuffer();
    p.encode(out);
    assertArrayEquals(csr, out.toBytes());

    CertificationRequestInfo info = new CertificationRequestInfo();
    // toBeSigned holds only tag and content, so tlv rebuilds the full element before
    // CertificationRequestInfo decodes it.
    info.decode(new PacketBuffer(AsnWriter.tlv(p.toBeSigned.tag, p.toBeSigned.content, 0, p.toBeSigned.content.length)));
    out = new PacketBuffer();
    info.encode(out);
    assertArrayEquals(cri, out.toBytes());
    // Rewrapping the key content in a SEQUENCE must give the platform's own encoding of the public
    // key.
    assertArrayEquals(kp.getPublic().getEncoded(), AsnWriter.tlv(0x30, info.subjectPublicKeyInfo.content, 0, info.subjectPublicKeyInfo.content.length));

    AlgorithmIdentifier alg = new AlgorithmIdentifier();
    alg.decode(algId, 0);
    // This identifier carries parameters, so all three decoded flags must be set.
    assertTrue(alg.algorithm.decoded && alg.parameters.decoded && alg.decoded);
    assertEquals(6, alg.algorithm.tag);
    AsnWriter w = new AsnWriter();
    alg.encodeTo(w);
    assertArrayEquals(algId, w.toByteArray());

    BinaryValue sig = new BinaryValue();
    sig.decode(new PacketBuffer(bits));
    s.initVerify(kp.getPublic());
    s.update(cri);
    // sig.data keeps the unused-bits byte at index 0, so verification skips it.
    assertTrue(s.verify(Arrays.copyOfRange(sig.data, 1, sig.data.length)));
    out = new PacketBuffer();
    sig.encode(out);
    assertArrayEquals(bits, out.toBytes());
    // Decoding the algorithm identifier as a bit value must fail.
    assertThrows(CryptoException.class, () -> new BinaryValue().decode(new PacketBuffer(algId)));
  }

  @Test
  void ecCertificationRequestWithoutAlgorithmParametersReencodes() {
    // keytool -genkeypair -keyalg EC -dname CN=Test; keytool -certreq (DER); signed with ecdsa-with-SHA256, no parameters
    byte[] csr = hex("3081fa3081a1020100300f310d300b06035504031304546573743059301306072a8648ce3d020106082a8648ce3d0301"
        + "070342000431924cd10befc612049cee726f49168f5b445623398b87a9b41e3cdb75a1a3510f8862d4a120872e9a654d"
        + "f987aaf35560b4779a34f019db1270ce4fe860f5d8a030302e06092a864886f70d01090e3121301f301d0603551d0e04"
        + "1604147f94018cbe2f9b24f307d0cb93ed413c9f10851c300a06082a8648ce3d040302034800304502204e3acc1dc87a"
        + "79719310ab29a03e75839855019eff913e6d56864433413fe3d9022100871798acd0d5a8fcbe2f919bc8f8c23ad57fc2"
        + "4d759f4906d837d339eb767d1b");
    DataPacket p = new DataPacket();
    p.decode(new PacketBuffer(csr));
    byte[] algId = AsnWriter.tlv(p.signatureAlgorithm.tag, p.signatureAlgorithm.content, 0, p.signatureAlgorithm.content.length);
    // The signature algorithm in this request carries no parameters.
    assertArrayEquals(hex("30 0A 06 08 2A 86 48 CE 3D 04 03 02"), algId);
    AlgorithmIdentifier alg = new AlgorithmIdentifier();
    // Fed one byte at a time; decoded must stay false until the last byte.
    for (int i = 0; i < algId.length; i++) {
      assertFalse(alg.decoded);
      alg.decode(Arrays.copyOfRange(algId, i, i + 1), 0);
    }
    // parameters stays undecoded, and encodeTo must then omit it instead of writing an empty
    // element.
    assertTrue(alg.decoded && alg.algorithm.decoded && !alg.parameters.decoded);
    AsnWriter w = new AsnWriter();
    alg.encodeTo(w);
    assertArrayEquals(algId, w.toByteArray());
  }

  @Test
  void signatureTargetSubpacket() throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest("abc".getBytes());
    byte[] data = der(0x23, hex("1F 01 08"), hash);
    // der's length byte, 3 plus the 32-byte hash or 35, becomes the first byte once the tag is
    // dropped. The fields after it give public-key algorithm 1, hash algorithm 8 and the hash,
    // which toString names.
    data = Arrays.copyOfRange(data, 1, data.length); // the subpacket length counts the type octet
    SignaturePacket p = new SignaturePacket();
    p.load(data);
    assertEquals(1, p.getPublicKeyAlgorithm());
    assertEquals(8, p.getHashAlgorithm());
    assertEquals(32, p.getHashLength());
    assertArrayEquals(hash, p.getHash());
    // toByteArray must reproduce the loaded bytes exactly.
    assertArrayEquals(data, p.toByteArray());
    String text = p.toString();
    assertTrue(text.contains("Public-key Algorithm: RSA (Encrypt or Sign)"), text);
    assertTrue(text.contains("Hash Algorithm: SHA256"), text);
    assertTrue(text.contains("Hash: " + HexFormat.of().withUpperCase().formatHex(hash)), text);
  }
}
