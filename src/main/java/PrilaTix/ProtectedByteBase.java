package PrilaTix;

class ProtectedByteBase
    extends TypedValue
{

    protected ProtectedByteBase() {
        super((byte)-2);
    }
}
