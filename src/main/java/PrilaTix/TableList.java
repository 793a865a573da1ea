package PrilaTix;

import java.util.ArrayList;
import java.util.List;

/** A list of tables or views, with name matching and sorting. */
public class TableList extends CatalogObjectList<TableInfo> {
  public TableList() {
    super(null);
  }

  public TableList(TableInfo[] tables) {
    super(tables);
  }

  public void add(TableInfo table) {
    this.items.add(table);
  }

  public void addAll(TableList other) {
    this.items.addAll(other.items);
  }

  public boolean contains(String name) {
    return get(name) != null;
  }

  public TableInfo get(String name) {
    for (TableInfo table : this.items) {
      if (StringUtil.equalsIgnoreCase(table.getName(), name)) {
        return table;
      }
    }
    return null;
  }

  public List<TableInfo> toList() {
    return new ArrayList<>(this.items);
  }

  /** Keeps the names that equal (1), start with (2), end with (3) or contain (4) the text, ignoring case. */
  public void filter(int mode, String text) {
    String t = text.toLowerCase();
    this.items.removeIf(table -> {
      String name = table.getName().toLowerCase();
      return !((mode == 1 && name.equals(t)) || (mode == 2 && name.startsWith(t)) || (mode == 3 && name.endsWith(t))
          || (mode == 4 && name.contains(t)));
    });
  }
}
