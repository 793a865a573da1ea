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
  public void writeTo(PacketBuffer o)
    throws CryptoException
  {
    PacketBuffer output = new PacketBuffer();
    headerPart.writeTo(output);
    dataPart.writeTo(output);
    footerPart.writeTo(output);
    output.wrap(tag);
    o.append(output.getBytes(), output.getStart(), output.getEnd(), output.getCount());
  }

  @Override
  public void readFrom(PacketBuffer input)
    throws CryptoException
  {
    PacketBuffer temp = input.openChild();
    readTag(temp);
    headerPart.readFrom(temp);
    dataPart.readFrom(temp);
    footerPart.readFrom(temp);
    temp.close();
  }

  HeaderWriter headerPart;
  BodyWriter dataPart;
  FooterWriter footerPart;
}
