package PrilaTix;

/**
 * How the fields of a result map to columns.
 */
public class ResultMapping {
    /** The column a field maps to. */
    public static class Column {
        public final String name;
        public final String type;

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}
