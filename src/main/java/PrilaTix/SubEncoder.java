package PrilaTix;

/**
 * One element of a SequenceEncoder, kept as read.
 */
class SubEncoder extends AsnItem {
  boolean done;

  @Override
  public int decode(byte[] data, int offset) {
    offset = super.decode(data, offset);
    done = decoded;
    return offset;
  }
}
