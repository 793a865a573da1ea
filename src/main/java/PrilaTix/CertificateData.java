/*
 * Parses an X.509 certificate with the platform's CertificateFactory and keeps only its public
 * key.
 */
package PrilaTix;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate, DER or PEM encoded.
 */
class CertificateData {
  private final PublicKey publicKey;

  CertificateData(byte[] encoded) {
    try {
      publicKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)).getPublicKey();
    } catch (Exception e) {
      // Every parse failure becomes an AsnException with code 220 and the cause's message.
      throw new AsnException(e, 220, "Unknown crypto error: " + AsnException.messageOf(e));
    }
  }

  PublicKey getPublicKey() {
    return publicKey;
  }
}
