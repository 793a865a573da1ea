package PrilaTix;

/**
 * A connector file: its name (the file name without extension) and its path.
 */
public class OperationEntry {
    private final String name;
    private final String path;

    public OperationEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
