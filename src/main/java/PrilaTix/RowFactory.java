package PrilaTix;

/** Makes the rows a result is copied into. */
class RowFactory {
  static ColumnDefinition create() {
    return new EntityMetadata();
  }
}
