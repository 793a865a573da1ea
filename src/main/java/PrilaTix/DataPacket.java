package PrilaTix;

class DataPacket extends PacketBase
{

  public DataPacket()
  {
    headerPart = new HeaderWriter();
    dataPart = new BodyWriter();
    footerPart = new FooterWriter();
    tag = 48;
  }

  @Override
  public void encode(PacketBuffer o)
    throws CryptoException
  {
    PacketBuffer output = new PacketBuffer();
    headerPart.encode(output);
    dataPart.encode(output);
    footerPart.encode(output);
    output.writeTag(tag);
    o.writeBytes(output.toBytes(), output.getOffset(), output.getLength(), output.getTagNo());
  }

  @Override
  public void decode(PacketBuffer input)
    throws CryptoException
  {
    PacketBuffer temp = input.openSequence();
    checkTag(temp);
    headerPart.decode(temp);
    dataPart.decode(temp);
    footerPart.decode(temp);
    temp.closeSequence();
  }

  HeaderWriter headerPart;
  BodyWriter dataPart;
  FooterWriter footerPart;
}
