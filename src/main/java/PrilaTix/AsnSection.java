package PrilaTix;

/**
 * A part of a structure decoded by SignedData: any DER element, kept as read.
 */
class AsnSection {
  AsnItem item = new AsnItem();
  boolean complete;

  int parse(byte[] bytes, int position) {
    position = item.decode(bytes, position);
    // Stays false until the whole element has been fed.
    complete = item.decoded;
    return position;
  }

  void write(AsnWriter writer) {
    item.encode(writer);
  }
}
