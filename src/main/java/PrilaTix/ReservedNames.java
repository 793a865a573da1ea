package PrilaTix;

/** Names the resolver gives to sources that have none. */
public final class ReservedNames {
  public static final String DEFAULT_ALIAS = "__default";

  private ReservedNames() {
  }
}
