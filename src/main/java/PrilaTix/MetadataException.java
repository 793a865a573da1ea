package PrilaTix;

/** A metadata or connection error with a category and a {0}-style message. */
public class MetadataException extends QueryException {
  public MetadataException(String code, String message, Object... args) {
    super(code, message, args);
  }

  /**
   * Same as the constructor, taking the arguments as an array.
   */
  public static MetadataException create(String code, String message, Object[] args) {
    return new MetadataException(code, message, args);
  }
}
