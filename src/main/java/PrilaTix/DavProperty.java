/*
 * Models a WebDAV property: a namespace and name, together with flags, display name, content type
 * and value, all mutable through getters and setters.
 */
package PrilaTix;

public class DavProperty extends DavElement {
    private String name;
    private int flags;
    private String displayName;
    private String contentType;
    private String namespace;
    private String value;

    public DavProperty() {
        // The no-argument form gives namespace "DAV:", flags 0 and empty strings for the rest, so
        // no field starts as null.
        this("DAV:", "", 0, "", "", "");
    }

    public DavProperty(String name) {
        this("DAV:", name, 0, "", "", "");
    }

    /**
     * Note the parameter order: the namespace comes before the name.
     */
    public DavProperty(String namespace, String name, int flags, String displayName,
            String contentType, String value) {
        this.namespace = namespace;
        this.name = name;
        this.flags = flags;
        this.displayName = displayName;
        this.contentType = contentType;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getFlags() {
        return flags;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setDisplayName(String dispName) {
        this.displayName = dispName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copying relies entirely on the superclass clone.
        return super.clone();
    }
}
