package PrilaTix;

/** A procedure error raised while reading the data of a result. */
public class DataException extends ProcedureException {
  public DataException(int code, String message) {
    super(code, message);
  }
}
