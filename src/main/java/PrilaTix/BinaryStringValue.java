package PrilaTix;

class BinaryStringValue extends ParameterBase {

    public BinaryStringValue() {
        configure(22, 4, false);
        type = 0x3;
    }

    @Override
    public String toString() {
        // The returned string is discarded; the call matters only for what it writes into the
        // shared text buffer before the bytes are appended.
        super.toString();
        byte bytes[] = getBytes();
        // Stops at getLength(), not at the array length, so only the counted bytes appear.
        for (int i = 0; i < getLength(); i++) {
            text.append(", ");
            text.append(PgpFormatter.formatByte(bytes[i]));
        }
        return text.build();
    }

}
