package PrilaTix;

/** Base of the transforms applied to a data source. */
public abstract class DataTransform {
  protected final Object source;

  protected DataTransform(Object source) {
    this.source = source;
  }
}
