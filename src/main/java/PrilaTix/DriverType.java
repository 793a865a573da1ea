package PrilaTix;

/** The session flavour that Config.newDriver creates. */
public enum DriverType {
  Default, EnhancedQuery
}
