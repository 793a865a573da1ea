package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** The ordered columns of a table (or of a statement's tables). */
public class TableMetadata {
  private final List<ColumnInfo2> columns = new ArrayList<>();

  public TableMetadata() {
  }

  public TableMetadata(ColumnInfo2[] columns) {
    // A null array gives empty metadata.
    if (columns != null) {
      for (ColumnInfo2 column : columns) {
        this.columns.add(column);
      }
    }
  }

  public void add(ColumnInfo2 column) {
    this.columns.add(column);
  }

  public void addAll(TableMetadata other) {
    // The other metadata's column objects are shared, not copied.
    this.columns.addAll(other.columns);
  }

  public int size() {
    return this.columns.size();
  }

  public ColumnInfo2 getColumnAt(int index) {
    return this.columns.get(index);
  }

  public String getColumnName(int index) {
    return this.columns.get(index).getColumnName();
  }

  public String getColumnProperty(int index, String name) {
    return this.columns.get(index).getAttribute(name);
  }

  public ColumnInfo2[] getColumns() {
    // The array is new, but the columns in it are the same objects.
    return this.columns.toArray(new ColumnInfo2[0]);
  }

  public boolean hasColumn(String name, String alias) {
    return findColumns(name, alias).size() > 0;
  }

  /** The columns named name (case-insensitive); an alias, when given, must match the column's alias too. */
  public TableMetadata findColumns(String name, String alias) {
    TableMetadata found = new TableMetadata();
    for (ColumnInfo2 column : this.columns) {
      // A column without an alias, or an empty alias argument, matches any alias.
      if (StringUtil.equalsIgnoreCase(column.getColumnName(), name)
          && (StringUtil.isEmpty(alias) || column.getColumnAlias() == null || StringUtil.equalsIgnoreCase(column.getColumnAlias(), alias))) {
        found.add(column);
      }
    }
    return found;
  }

  /**
   * The columns of the table; the pseudo columns (IsPseudoColumn) named by the PseudoColumns property ("Table.Column"
   * or "*.Column", comma-separated), or all of them when all is set, become ordinary columns.
   */
  public TableMetadata withPseudoColumns(String table, boolean all, String exposed) {
    TableMetadata result = new TableMetadata();
    for (ColumnInfo2 column : this.columns) {
      if ("true".equalsIgnoreCase(column.getAttribute("IsPseudoColumn")) && (all || isExposed(table, column.getColumnName(), exposed))) {
        // The column is rebuilt before the flag is dropped, and the rebuilt column goes into the
        // result.
        column = new ColumnInfo2(column.getOrdinal(), column);
        column.getExtra().remove("ispseudocolumn");
      }
      result.add(column);
    }
    return result;
  }

  private static boolean isExposed(String table, String column, String exposed) {
    // An empty or null list exposes no pseudo columns.
    if (StringUtil.isEmpty(exposed)) {
      return false;
    }
    // "Issues.Votes, *.Created" exposes Votes of Issues and Created of every table; entries are
    // trimmed and case is ignored.
    for (String item : exposed.split(",")) {
      String entry = item.trim();
      if (entry.equalsIgnoreCase(table + "." + column) || entry.equalsIgnoreCase("*." + column)) {
        return true;
      }
    }
    return false;
  }

  /** True when the column is read in a SELECT * (it is not a pseudo column). */
  public boolean isSelectable(int index) {
    // Any value other than "true" in any case, including a missing one, counts as selectable.
    return !"true".equalsIgnoreCase(getColumnAt(index).getAttribute("IsPseudoColumn"));
  }

  /** The name the column is read under: its alias, or its name. */
  public String getColumnLabel(int index) {
    ColumnInfo2 c = getColumnAt(index);
    return (c.getColumnAlias() != null) ? c.getColumnAlias() : c.getColumnName();
  }

  public boolean hasColumn(String name) {
    return hasColumn(name, null);
  }

  public boolean isPrimaryKey(int index) {
    return getColumnAt(index).isKey();
  }

  /** The first column named name (with the alias, when given), or null. */
  public ColumnInfo2 getColumn(String name, String alias) {
    TableMetadata found = findColumns(name, alias);
    // The first match in column order.
    return (found.size() == 0) ? null : found.getColumnAt(0);
  }
}
