package PrilaTix;

/**
 * Something that describes its tables and columns.
 */
public interface MetadataSource {
}
