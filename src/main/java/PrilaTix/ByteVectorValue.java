/*
 * Carries a raw byte payload wrapped in an encoded value, and the list of values decoded from it.
 * deserialize fills both fields from the encoded bytes. serialize writes only rawData back, so
 * edits to the parsed list are not encoded.
 */
package PrilaTix;

import java.util.Vector;

class ByteVectorValue extends Asn1Value {

    private byte[] rawData = null;
    private Vector parsedValues = new Vector();

    public Vector getParsedValues() {
        return parsedValues;
    }

    public boolean isFlagSet() {
        // Tests bit 0x4 of the flags; the other bits do not affect the result.
        return (getFlags() & 0x4) == 0x4;
    }

    @Override
    public byte[] serialize() {
        DerReader reader = new DerReader();
        reader.writeBytes(rawData);
        // The tag is set on every call, so any tag read by deserialize is replaced on output.
        setTag(9);
        setContent(reader.toByteArray());
        return super.serialize();
    }

    @Override
    public void deserialize(byte[] bytes) {
        super.deserialize(bytes);
        DerReader reader = new DerReader(getContent());
        rawData = reader.readBytes();
        // Decoding starts at offset 0 of the payload and uses the format read by the superclass
        // envelope.
        parsedValues = ValueListDecoder.decode(rawData, 0, getFormat());
    }

}
