package PrilaTix;

/** Runs a request on a context, then finishes it (paging outputs, errors). */
public interface RequestHandler {
  void execute(RequestContext context) throws QueryException;

  void afterExecute(RequestContext context) throws QueryException;
}
