/*
 * Keeps an array of catalog objects in a list and gives each one's catalog, schema and name by
 * index. sort reorders the list in place by name, ignoring case, so later index reads follow the
 * sorted order.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of tables or stored procedures, read by position and sorted by name. */
public class CatalogObjectList<T extends CatalogObject> {
  protected final List<T> items = new ArrayList<>();

  /**
   * A null array gives an empty list; otherwise the elements are copied in, so replacing an array
   * slot later does not change this list.
   */
  public CatalogObjectList(T[] items) {
    if (items != null) {
      Collections.addAll(this.items, items);
    }
  }

  public int size() {
    return this.items.size();
  }

  public String getCatalogAt(int index) {
    return this.items.get(index).getCatalog();
  }

  public String getSchemaAt(int index) {
    return this.items.get(index).getSchema();
  }

  public String getNameAt(int index) {
    return this.items.get(index).getName();
  }

  public void sort() {
    this.items.sort((a, b) -> StringUtil.compareIgnoreCase(a.getName(), b.getName()));
  }
}
