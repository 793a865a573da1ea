/*
 * Converts ASN.1 OBJECT IDENTIFIER content (tag 6) into a dotted decimal string. Encoding passes
 * the stored string straight to the writer. decodeSubIds reads base-128 subidentifiers, where a
 * set high bit means more bytes follow. It then splits the first subidentifier into two arcs, and
 * formatOid joins all arcs as unsigned decimals.
 */
package PrilaTix;

class OidDecoder extends AsnValue {

    String oidString;

    public OidDecoder() {
        tag = 6;
    }

    @Override
    public void encode(AsnWriter w) throws AsnException {
        w.write(oidString, tag);
    }

    @Override
    protected void decodeValue() {
        oidString = formatOid(decodeSubIds());
    }

    private int[] decodeSubIds() throws AsnException {
        // Slot 0 is kept for the first arc, which is split out later. Decoding stops with an error
        // at 255 slots.
        int[] temp = new int[255];
        if (contentLength == 0) {
            throw new AsnException(446, "Error decoding.");
        }

        int fbyte;
        int subid;
        int index = 0;
        int i = 1;

        // Each pass reads one subidentifier and counts down the content bytes it used.
        for (int subidcount = contentLength; subidcount > 0; i++) {
            subid = 0;

            do {
                fbyte = content[index++] & 0xFF;
                // Checked before shifting: if any of the top 7 bits were set, the next 7-bit shift
                // would overflow 32 bits.
                if ((subid & 0xFE000000) != 0) { // Subids are limited to 32 bits.
                    throw new AsnException(446, "Error decoding: subidentifier too loong.");
                }

                // Bytes 0x86 0x48 give (6 << 7) + 0x48 = 840.
                subid = (subid << 7) + (fbyte & 0x7F);
                subidcount--;
            } while ((fbyte & 0x80) != 0);

            if (i == 255) {
                throw new AsnException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            temp[i] = subid;
        }

        // i is one past the last filled slot, which is also the total arc count including the
        // split first arc.
        int[] subids = new int[i];
        System.arraycopy(temp, 0, subids, 0, i);
        // The first subidentifier holds the first two arcs as X * 40 + Y
        subid = subids[1];
        // The first arc is capped at 2, so 42 gives 1.2 and 120 gives 2.40.
        subids[0] = Math.min(subid / 40, 2);
        subids[1] = subid - subids[0] * 40;

        return subids;
    }

    private static String formatOid(int[] oid) {
        StringBuffer buf = new StringBuffer();
        int oidlen = oid.length;
        long tmpId;
        for (int i = 0; i < oidlen; i++) {
            // Masked to unsigned, so subidentifiers with bit 31 set still print as positive
            // numbers.
            tmpId = 0xFFFFFFFFL & oid[i];
            buf.append(tmpId);
            if (i < oidlen - 1) {
                buf.append('.');
            }
        }
        return buf.toString();
    }

}
