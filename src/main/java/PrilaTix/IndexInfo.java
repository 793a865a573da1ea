/*
 * Holds an index's table, name, column and unique flag, all fixed at construction; the table, name
 * and column are read back through getters.
 */
package PrilaTix;

/** An index of a table: its name, column and uniqueness. */
public class IndexInfo {
  private final String table;
  private final String name;
  private final String column;
  private final boolean unique;

  public IndexInfo(String table, String name, String column, boolean unique) {
    this.table = table;
    this.name = name;
    this.column = column;
    this.unique = unique;
  }

  public String getTable() {
    return this.table;
  }

  public String getName() {
    return this.name;
  }

  public String getColumn() {
    return this.column;
  }
}
