package PrilaTix;

/** A column of a metadata table in the cache database: the key its values are stored and read under, type and size. */
public class MetadataColumn {
  public final String key;
  public final String type;
  public final int size;

  public MetadataColumn(String key, int index) {
    this(key, index, "string", 2000);
  }

  public MetadataColumn(String key, int index, String type, int size) {
    this.key = key;
    this.type = type;
    this.size = size;
  }
}
