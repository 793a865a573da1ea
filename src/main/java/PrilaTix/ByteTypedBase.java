/*
 * A TypedBase whose type code is fixed at the byte value -28.
 */
package PrilaTix;

class ByteTypedBase extends TypedBase
{
    protected ByteTypedBase()
    {
        super((byte) -28);
    }
}
