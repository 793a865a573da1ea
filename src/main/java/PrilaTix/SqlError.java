/*
 * Pairs a numeric code with a message in a CodedException that has no cause.
 */
package PrilaTix;

/** Unchecked coded error; see CodedException. */
public class SqlError extends CodedException {
  public SqlError(int code, String message) {
    super(null, code, message);
  }

  public static String describe(Throwable e) {
    return CodedException.messageOf(e);
  }
}
