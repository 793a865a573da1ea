package PrilaTix;

/** A source of named settings; every row is one. */
public interface ConfigSource extends ColumnDefinition {
  /**
   * A setting's value by its name.
   */
  String getString(String name);
}
