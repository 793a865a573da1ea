/*
 * TypedBase subclass whose constructor always passes the byte -2 upward.
 */
package PrilaTix;

class ProtectedByteBase
    extends TypedBase
{

    protected ProtectedByteBase() {
        super((byte)-2);
    }
}
