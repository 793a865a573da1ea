package PrilaTix;

/** A prepared query whose identifiers can be left as written instead of getting the driver's default catalog and schema. */
interface ConfigurablePreparedQuery {
  /**
   * Chooses between identifiers as written and identifiers given the driver's default catalog and
   * schema.
   */
  void setDefaultIdentifiers(boolean value);
}
