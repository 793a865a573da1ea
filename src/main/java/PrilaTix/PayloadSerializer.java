package PrilaTix;

class PayloadSerializer extends PacketBase {
    HeaderWriter header = new HeaderWriter();
    BodyWriter body = new BodyWriter();
    FooterWriter footer = new FooterWriter();
    TrailerWriter trailer = new TrailerWriter();

    public PayloadSerializer() {
        this.tag = 48;
        this.trailer.kind = 160;
    }

    @Override
    public void encode(PacketBuffer out) throws CryptoException {
        PacketBuffer buff = new PacketBuffer();
        this.header.encode(buff);
        this.body.encode(buff);
        this.footer.encode(buff);
        this.trailer.encode(buff);
        buff.writeTag(this.tag);
        out.writeBytes(buff.toBytes(), buff.getOffset(), buff.getLength(), buff.getTagNo());
    }

    @Override
    public void decode(PacketBuffer in) throws CryptoException {
        PacketBuffer pin = in.openSequence();
        checkTag(pin);
        this.header.decode(pin);
        this.body.decode(pin);
        this.footer.decode(pin);
        this.trailer.decode(pin);
        pin.closeSequence();
    }
}
