package PrilaTix;

/**
 * A class of a connector: its name, the version and creator of its connector, and its kind:
 * 1 operation, 2 formatter, 3 to-string formatter, 4 name formatter.
 */
public class OperationDescriptor {
    private final String name;
    private final String version;
    private final String creator;
    private final int type;

    public OperationDescriptor(String name, String version, String creator, int type) {
        this.name = name;
        this.version = version;
        this.creator = creator;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getCreator() {
        return creator;
    }

    public int getType() {
        return type;
    }
}
