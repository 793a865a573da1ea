package PrilaTix;

/** Told of the outputs of a call once its rows are read (e.g. rows@next). */
public interface RowHandler {
  void onRows(ConnectionConfig conn, EntityMetadata metadata) throws QueryException;
}
