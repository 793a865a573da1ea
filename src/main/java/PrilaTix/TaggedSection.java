package PrilaTix;

/**
 * An optional context-tagged part ([0], [1]) of a structure decoded by SignedData.
 */
class TaggedSection extends AsnSection {
  int tagValue;
  private boolean present;

  boolean isPresent() {
    return present;
  }

  void setPresent(boolean present) {
    this.present = present;
  }

  void setTag(int tag) {
    tagValue = tag;
  }

  @Override
  void write(AsnWriter writer) {
    writer.write(AsnWriter.tlv(tagValue, item.content, 0, item.contentLength));
  }
}
