package PrilaTix;

class SequenceEncoder extends EncoderBase
{
  SubEncoder headEncoder = new SubEncoder();
  SubEncoder tailEncoder = new SubEncoder();

  public SequenceEncoder()
  {
    this.tag = 48;
  }

  @Override
  public void encodeTo(AsnWriter writer)
    throws KeyException
  {
    AsnWriter c = new AsnWriter();
    this.headEncoder.encode(c);
    if (this.tailEncoder.content != null) // the parameters are optional
      this.tailEncoder.encode(c);
    c.wrap(this.tag);
    writer.write(c.toByteArray());
  }

  @Override
  protected int decodeAt(byte[] data, int offset)
  {
    int pos = this.headEncoder.decode(data, offset);

    if (!this.headEncoder.done)
      return pos;

    pos = this.tailEncoder.decode(data, pos);

    if (!this.tailEncoder.done && pos < this.contentLength)
      return pos;

    return this.decodeRest(data, pos);
  }
}
