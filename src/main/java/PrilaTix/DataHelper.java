package PrilaTix;

/**
 * A helper for one kind of target database; each connection works with its own instance.
 */
abstract class DataHelper {
  /** Creates a new helper of the same kind. */
  protected abstract DataHelper createInstance();
}
