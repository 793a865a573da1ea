package PrilaTix;

/**
 * A DER element that may be absent from its structure.
 */
class OptionalItem extends AsnItem {
  private boolean present;

  boolean isPresent() {
    return present;
  }

  void setPresent(boolean present) {
    this.present = present;
  }

  void setTag(int tag) {
    this.tag = tag;
  }
}
