package PrilaTix;

/** The source a paged request is made against. */
public interface Connection2 {
  /** The schema rows the source sends with its pages, or null. */
  Object getSchemaInfo();

  /** The handler that streams the source's rows, or null. */
  Object getStreamHandler();
}
