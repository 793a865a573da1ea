package PrilaTix;

/** Builds a row into the values of an item. */
public class RowBuilder extends EntityMetadata {
  public RowBuilder(EntityMetadata metadata) {
    super(metadata);
  }
}
