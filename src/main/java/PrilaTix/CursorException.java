package PrilaTix;

/** A failure of a cursor over results, with the cause's message. */
public class CursorException extends DataException {
  public CursorException(Throwable cause) {
    super(16, CodedException.messageOf(cause));
    initCause(cause);
  }
}
