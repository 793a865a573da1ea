package PrilaTix;

/**
 * A QueryException raised by the SQL layer.
 */
public class SqlException extends QueryException {
  public SqlException(String code, String message) {
    super(code, message);
  }
}
