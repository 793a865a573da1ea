/*
 * Encodes and decodes a list of KeyPurpose entries under tag 48. encode writes each purpose into a
 * child buffer, then writes the tag after that content and copies the buffer into the parent.
 * decode opens a sequence, checks its tag and reads purposes until the sequence ends.
 */
package PrilaTix;

import java.util.Vector;

class ExtKeyUsageSyntax extends PacketBase
{
    Vector purposes = new Vector();

    public ExtKeyUsageSyntax()
    {
        this.tag = 48;
    }

    public void addPurpose(KeyPurpose value)
    {
        this.purposes.add(value);
    }

    @Override
    public void encode(PacketBuffer buf)
        throws CryptoException
    {
        PacketBuffer c = new PacketBuffer();

        for (int i = 0; i < this.purposes.size(); i++)
        {
            // The raw Vector accepts any object, so each element is type-checked before encoding,
            // and a wrong element aborts with error 222.
            if (!(this.purposes.get(i) instanceof KeyPurpose))
                throw new CryptoException(222, "Type validation error in ExtKeyUsage.");

            ((KeyPurpose)this.purposes.get(i)).encode(c);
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
        // Earlier purposes are discarded, so decoding replaces the list rather than appending to
        // it.
        this.purposes = new Vector();

        while (!c.atEnd())
        {
            KeyPurpose item = new KeyPurpose();
            item.decode(c);
            this.purposes.add(item);
        }

        c.closeSequence();
    }
}
