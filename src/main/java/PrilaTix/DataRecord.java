package PrilaTix;

/** A stored row of a metadata table, read by column key. */
public interface DataRecord {
  String getString(String key) throws Exception;
}
