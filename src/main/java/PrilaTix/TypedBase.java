package PrilaTix;

/** Base of the values that carry a one-byte type tag. */
abstract class TypedBase {
  protected final byte tag;

  protected TypedBase(byte tag) {
    this.tag = tag;
  }
}
