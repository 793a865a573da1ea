package PrilaTix;

/**
 * A column of an operation's schema (an attr, input or output of its rsb:info).
 * The type is read as type, dataType and columnType, the name also as fieldName;
 * columnName is the column the field maps to, when it has another name.
 */
public class SchemaColumn {
    public String name;
    public String fieldName;
    public String columnName;
    public String type;
    public String dataType;
    public String columnType;

    public SchemaColumn(String name, String type) {
        this.name = name;
        this.fieldName = name;
        this.type = type;
        this.dataType = type;
        this.columnType = type;
    }
}
