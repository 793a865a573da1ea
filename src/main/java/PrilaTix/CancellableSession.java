package PrilaTix;

/** A session whose running statement can be cancelled. */
public interface CancellableSession extends DatabaseSession {
  void cancelStatement() throws Exception;
}
