package PrilaTix;

/** A prepared query that can run under the id of a stored query. */
interface NamedQuery {
  /**
   * Id of the stored query this prepared query runs under.
   */
  void setQueryId(String id);
}
