package PrilaTix;

/**
 * A column of an operation's schema (an attr, input or output of its rsb:info).
 * columnName is the column the field maps to, when it has another name.
 */
public class SchemaColumn {
    public String name;
    /**
     * This stays null from the constructor when the field maps to a column of its own name.
     */
    public String columnName;
    public String type;

    public SchemaColumn(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
