package PrilaTix;

/**
 * AsnValue under the names AlgorithmIdentifier uses: encodeTo() writes, decodeAt() takes the content.
 */
abstract class EncoderBase extends AsnValue {
  public void encodeTo(AsnWriter writer) throws KeyException {
    encode(writer);
  }

  @Override
  protected int parse(byte[] bytes, int position) {
    // A subclass that overrides decodeAt changes what parse does. The default goes on to
    // AsnValue's parse, not back here.
    return decodeAt(bytes, position);
  }

  protected int decodeAt(byte[] data, int offset) {
    return super.parse(data, offset);
  }

  int decodeRest(byte[] data, int offset) {
    return finishDecode(data, offset);
  }
}
