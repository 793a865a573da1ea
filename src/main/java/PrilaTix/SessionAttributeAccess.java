package PrilaTix;

/**
 * Named text attributes, read and written by name.
 */
public interface SessionAttributeAccess {
    String[] getAttributeNames();

    String getAttribute(String name);

    void setAttribute(String name, String value);
}
