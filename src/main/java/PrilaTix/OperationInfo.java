package PrilaTix;

/** An op that a script calls by name (rsb:call op=...): describes itself and runs against a request context. */
public interface OperationInfo {
  /**
   * Runs the op against the given request context.
   */
  void execute(RequestContext context) throws QueryException;

  String describe();
}
