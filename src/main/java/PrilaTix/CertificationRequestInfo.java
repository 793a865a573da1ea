/*
 * Encodes and decodes a tagged sequence (tag 48) of four elements in a fixed order: version,
 * subject, subject public key info and an attributes element tagged 160. encode writes the
 * children into a scratch buffer, then adds the outer tag and copies the result into the caller's
 * buffer. decode reads the children inside an opened sequence, in the same order.
 */
package PrilaTix;

class CertificationRequestInfo extends PacketBase {
    RawElement version = new RawElement();
    RawElement subject = new RawElement();
    RawElement subjectPublicKeyInfo = new RawElement();
    TrailerWriter attributes = new TrailerWriter();

    public CertificationRequestInfo() {
        this.tag = 48;
        this.attributes.tag = 160;
    }

    @Override
    public void encode(PacketBuffer out) throws CryptoException {
        PacketBuffer buff = new PacketBuffer();
        this.version.encode(buff);
        this.subject.encode(buff);
        this.subjectPublicKeyInfo.encode(buff);
        this.attributes.encode(buff);
        buff.writeTag(this.tag);
        // Copies the finished inner buffer, with its offset, length and tag number, into the
        // caller's buffer.
        out.writeBytes(buff.toBytes(), buff.getOffset(), buff.getLength(), buff.getTagNo());
    }

    @Override
    public void decode(PacketBuffer in) throws CryptoException {
        PacketBuffer pin = in.openSequence();
        checkTag(pin);
        this.version.decode(pin);
        this.subject.decode(pin);
        this.subjectPublicKeyInfo.decode(pin);
        this.attributes.decode(pin);
        pin.closeSequence();
    }
}
