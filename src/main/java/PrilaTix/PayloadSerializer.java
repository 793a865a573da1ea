package PrilaTix;

class PayloadSerializer extends PacketBase {
    HeaderWriter header = new HeaderWriter();
    BodyWriter body = new BodyWriter();
    FooterWriter footer = new FooterWriter();
    TrailerWriter trailer = new TrailerWriter();

    public PayloadSerializer() {
        this.packetType = 48;
        this.trailer.kind = 160;
    }

    @Override
    public void writeTo(PacketBuffer out) throws CryptoException {
        PacketBuffer buff = new PacketBuffer();
        this.header.writeTo(buff);
        this.body.writeTo(buff);
        this.footer.writeTo(buff);
        this.trailer.writeTo(buff);
        buff.writeByte(this.packetType);
        out.write(buff.getBytes(), buff.getOffset(), buff.getLength(), buff.getSize());
    }

    @Override
    public void readFrom(PacketBuffer in) throws CryptoException {
        PacketBuffer pin = in.unwrap();
        readHeader(pin);
        this.header.readFrom(pin);
        this.body.readFrom(pin);
        this.footer.readFrom(pin);
        this.trailer.readFrom(pin);
        pin.release();
    }
}
