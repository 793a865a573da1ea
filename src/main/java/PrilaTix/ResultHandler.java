package PrilaTix;

/** Receives each row a child request produces. */
public interface ResultHandler {
  void handleField(ConfigSource row) throws QueryException;
}
