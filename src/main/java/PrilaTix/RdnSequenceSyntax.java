/*
 * Encodes and decodes a list of RelativeDistinguishedName entries under tag 48. encode writes each
 * entry into a child buffer, then writes the tag after that content and copies the buffer into the
 * parent. decode opens a sequence, checks its tag and reads entries until the sequence ends.
 */
package PrilaTix;

import java.util.Vector;

class RdnSequenceSyntax extends PacketBase
{
    Vector rdns = new Vector();

    public RdnSequenceSyntax()
    {
        this.tag = 48;
    }

    public void addRdn(RelativeDistinguishedName value)
    {
        this.rdns.add(value);
    }

    @Override
    public void encode(PacketBuffer buf)
        throws CryptoException
    {
        PacketBuffer c = new PacketBuffer();

        for (int i = 0; i < this.rdns.size(); i++)
        {
            // The raw Vector accepts any object, so each element is type-checked before encoding,
            // and a wrong element aborts with error 222.
            if (!(this.rdns.get(i) instanceof RelativeDistinguishedName))
                throw new CryptoException(222, "Type validation error in RDNSequence.");

            ((RelativeDistinguishedName)this.rdns.get(i)).encode(c);
        }

        c.writeTag(this.tag);

        buf.writeBytes(c.toBytes(), c.getOffset(), c.getLength(), c.getTagNo());
    }

    @Override
    public void decode(PacketBuffer buf)
        throws CryptoException
    {
        PacketBuffer c = buf.openSequence();
        this.checkTag(c);
        // Earlier entries are discarded, so decoding replaces the list rather than appending to
        // it.
        this.rdns = new Vector();

        while (!c.atEnd())
        {
            RelativeDistinguishedName item = new RelativeDistinguishedName();
            item.decode(c);
            this.rdns.add(item);
        }

        c.closeSequence();
    }
}
