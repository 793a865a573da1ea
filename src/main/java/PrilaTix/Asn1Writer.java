package PrilaTix;

class Asn1Writer extends AsnWriter {
  byte[] toBytes() {
    return toByteArray();
  }
}
