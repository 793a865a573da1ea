package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** A list of tables or views, with name matching and sorting. */
public class TableList {
  private List<TableInfo> tables = new ArrayList<>();

  public TableList() {
  }

  public TableList(TableInfo[] tables) {
    if (tables != null) {
      for (TableInfo table : tables) {
        this.tables.add(table);
      }
    }
  }

  public void add(TableInfo table) {
    this.tables.add(table);
  }

  public void addAll(TableList other) {
    this.tables.addAll(other.tables);
  }

  public int size() {
    return this.tables.size();
  }

  public String getCatalogAt(int index) {
    return this.tables.get(index).getCatalog();
  }

  public String getSchemaAt(int index) {
    return this.tables.get(index).getSchema();
  }

  public String getNameAt(int index) {
    return this.tables.get(index).getName();
  }

  public String getName(int index) {
    return getNameAt(index);
  }

  public String getCatalog(int index) {
    return getCatalogAt(index);
  }

  public String getSchema(int index) {
    return getSchemaAt(index);
  }

  public boolean contains(String name) {
    return get(name) != null;
  }

  public TableInfo get(String name) {
    for (TableInfo table : this.tables) {
      if (StringUtil.equalsIgnoreCase(table.getName(), name)) {
        return table;
      }
    }
    return null;
  }

  public List<TableInfo> toList() {
    return new ArrayList<>(this.tables);
  }

  public void sort() {
    this.tables.sort((a, b) -> StringUtil.compareIgnoreCase(a.getName(), b.getName()));
  }

  /** Keeps the names that equal (1), start with (2), end with (3) or contain (4) the text, ignoring case. */
  public void filter(int mode, String text) {
    String t = text.toLowerCase();
    List<TableInfo> kept = new ArrayList<>();
    for (TableInfo table : this.tables) {
      String name = table.getName().toLowerCase();
      if ((mode == 1 && name.equals(t)) || (mode == 2 && name.startsWith(t)) || (mode == 3 && name.endsWith(t))
          || (mode == 4 && name.contains(t))) {
        kept.add(table);
      }
    }
    this.tables = kept;
  }
}
