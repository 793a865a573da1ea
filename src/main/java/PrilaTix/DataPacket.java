/*
 * A three-part signed structure: the signed data, the signature algorithm and the signature. It
 * uses tag 48, the ASN.1 SEQUENCE tag. encode writes the parts into a scratch buffer, then wraps
 * them under the tag. decode reads them back in the same order inside the opened sequence, so both
 * orders must stay in step.
 */
package PrilaTix;

class DataPacket extends PacketBase
{

  public DataPacket()
  {
    toBeSigned = new RawElement();
    signatureAlgorithm = new RawElement();
    signature = new RawElement();
    tag = 48;
  }

  @Override
  public void encode(PacketBuffer o)
    throws CryptoException
  {
    PacketBuffer output = new PacketBuffer();
    toBeSigned.encode(output);
    signatureAlgorithm.encode(output);
    signature.encode(output);
    // The tag is applied after the contents, so it can wrap the parts already written.
    output.writeTag(tag);
    o.writeBytes(output.toBytes(), output.getOffset(), output.getLength(), output.getTagNo());
  }

  @Override
  public void decode(PacketBuffer input)
    throws CryptoException
  {
    PacketBuffer temp = input.openSequence();
    checkTag(temp);
    toBeSigned.decode(temp);
    signatureAlgorithm.decode(temp);
    signature.decode(temp);
    temp.closeSequence();
  }

  RawElement toBeSigned;
  RawElement signatureAlgorithm;
  RawElement signature;
}
