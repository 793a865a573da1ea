package PrilaTix;

/**
 * A function could not compute its value.
 */
public class EvaluationException extends QueryException {
  public EvaluationException(String message) {
    // Every error of this kind is reported under the Function category.
    super("Function", message);
  }
}
