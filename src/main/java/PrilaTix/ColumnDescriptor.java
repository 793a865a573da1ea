package PrilaTix;

public class ColumnDescriptor {
    public String name;
    public int position;
    public int typeCode;
    public ColumnOptions extra;

    public ColumnDescriptor(String name, int position, int typeCode) {
        this(name, position, typeCode, null);
    }

    public ColumnDescriptor(String name, int position, int typeCode, ColumnOptions extra) {
        this.name = name;
        this.position = position;
        this.typeCode = typeCode;
        this.extra = extra;
    }

    public String getTypeName() {
        return TypeNames.nameOf(typeCode);
    }

    public String getJavaType() throws SqlException {
        return TypeNames.javaTypeOf(typeCode);
    }
}
