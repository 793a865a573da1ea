package PrilaTix;

/** An error of a TDS procedure, sent to the client with its error number. */
public class ProcedureException extends Exception {
  private final int code;

  public ProcedureException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
