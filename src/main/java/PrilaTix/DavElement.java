package PrilaTix;

/**
 * Base of the WebDAV beans; they can be cloned.
 */
public abstract class DavElement implements Cloneable {
}
