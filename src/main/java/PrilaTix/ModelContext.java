package PrilaTix;

/** Where a table model's rows come from. */
public interface ModelContext {
  /**
   * Total number of rows the model's data holds.
   */
  int getTotalRows();
}
