/*
 * A DER SEQUENCE (tag 48) holding an algorithm OBJECT IDENTIFIER element and an optional
 * parameters element, each kept as read and written back unchanged.
 */
package PrilaTix;

class AlgorithmIdentifier extends EncoderBase
{
  AsnItem algorithm = new AsnItem();
  AsnItem parameters = new AsnItem();

  public AlgorithmIdentifier()
  {
    this.tag = 48;
  }

  @Override
  public void encodeTo(AsnWriter writer)
    throws KeyException
  {
    AsnWriter c = new AsnWriter();
    this.algorithm.encode(c);
    if (this.parameters.content != null) // the parameters are optional
      this.parameters.encode(c);
    // Puts the gathered elements under the SEQUENCE tag before they reach the outer writer.
    c.wrap(this.tag);
    writer.write(c.toByteArray());
  }

  @Override
  protected int decodeAt(byte[] data, int offset)
  {
    int pos = this.algorithm.decode(data, offset);

    if (!this.algorithm.decoded)
      return pos;

    pos = this.parameters.decode(data, pos);

    // Returns early while the parameters are still incomplete and the position is short of the
    // content length.
    if (!this.parameters.decoded && pos < this.contentLength)
      return pos;

    return this.decodeRest(data, pos);
  }
}
