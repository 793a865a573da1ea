/*
 * Caches seven kinds of metadata in separate name-keyed tables, each value wrapped in an Entry
 * stamped when it is stored; every read passes a maxAge in seconds and gets null instead of a
 * stale value, while purge deletes stale entries and clear empties all tables. Storing under a
 * name already present replaces the entry and restarts its age.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Metadata kept in memory by name, each entry with the time it was stored; entries older than maxAge seconds are not returned. */
public class SchemaCache {
  private static final class Entry<T> {
    final T value;
    final long time = System.currentTimeMillis();

    Entry(T value) {
      this.value = value;
    }

    boolean fresh(int maxAge) {
      // Compares the age in milliseconds with maxAge times 1000L, in long so a large maxAge cannot
      // overflow int; with maxAge 60 an entry 60000 ms old is still fresh and one 60001 ms old is
      // not, and a negative maxAge makes every entry stale.
      return System.currentTimeMillis() - this.time <= maxAge * 1000L;
    }
  }

  private final Hashtable<String, Entry<SchemaInfo[]>> schemas = new Hashtable<>();
  private final Hashtable<String, Entry<TableInfo>> tables = new Hashtable<>();
  private final Hashtable<String, Entry<TableInfo>> views = new Hashtable<>();
  private final Hashtable<String, Entry<IndexInfo>> indexes = new Hashtable<>();
  private final Hashtable<String, Entry<ColumnInfo2[]>> columns = new Hashtable<>();
  private final Hashtable<String, Entry<ParameterInfo[]>> parameters = new Hashtable<>();
  private final Hashtable<String, Entry<ProcedureInfo>> procedures = new Hashtable<>();

  private static <T> T get(Hashtable<String, Entry<T>> map, String key, int maxAge) {
    // A null key returns null before the lookup, since Hashtable.get throws on null; the put
    // methods have no such guard and throw NullPointerException for a null name.
    Entry<T> e = (key == null) ? null : map.get(key);
    return (e != null && e.fresh(maxAge)) ? e.value : null;
  }

  private static <T> List<T> all(Hashtable<String, Entry<T>> map, int maxAge) {
    // Values come in Hashtable iteration order, not the order they were stored.
    List<T> values = new ArrayList<>();
    for (Entry<T> e : map.values()) {
      if (!e.fresh(maxAge)) {
        // One stale entry makes the whole listing null rather than a partial list, and an empty
        // table gives null too, so callers see null both when nothing was cached and when anything
        // expired.
        return null;
      }
      values.add(e.value);
    }
    return values.isEmpty() ? null : values;
  }

  public void putSchemas(String catalog, SchemaInfo[] value) {
    this.schemas.put(catalog, new Entry<>(value));
  }

  public SchemaInfo[] getSchemas(String catalog, int maxAge) {
    return get(this.schemas, catalog, maxAge);
  }

  public void putTable(String name, TableInfo table) {
    this.tables.put(name, new Entry<>(table));
  }

  public void putView(String name, TableInfo view) {
    this.views.put(name, new Entry<>(view));
  }

  public TableInfo getTable(String name, int maxAge) {
    return get(this.tables, name, maxAge);
  }

  public TableInfo getView(String name, int maxAge) {
    return get(this.views, name, maxAge);
  }

  public TableInfo[] getTables(int maxAge) {
    List<TableInfo> list = all(this.tables, maxAge);
    return (list == null) ? null : list.toArray(new TableInfo[0]);
  }

  public TableInfo[] getViews(int maxAge) {
    List<TableInfo> list = all(this.views, maxAge);
    return (list == null) ? null : list.toArray(new TableInfo[0]);
  }

  public void putIndex(String name, IndexInfo index) {
    this.indexes.put(name, new Entry<>(index));
  }

  public IndexInfo[] getIndexes(int maxAge) {
    List<IndexInfo> list = all(this.indexes, maxAge);
    return (list == null) ? null : list.toArray(new IndexInfo[0]);
  }

  public void putColumns(String table, ColumnInfo2[] value) {
    this.columns.put(table, new Entry<>(value));
  }

  public ColumnInfo2[] getColumns(String table, int maxAge) {
    return get(this.columns, table, maxAge);
  }

  public void putParameters(String procedure, ParameterInfo[] value) {
    this.parameters.put(procedure, new Entry<>(value));
  }

  public ParameterInfo[] getParameters(String procedure, int maxAge) {
    return get(this.parameters, procedure, maxAge);
  }

  public void putProcedure(String name, ProcedureInfo procedure) {
    this.procedures.put(name, new Entry<>(procedure));
  }

  public ProcedureInfo[] getProcedures(int maxAge) {
    List<ProcedureInfo> list = all(this.procedures, maxAge);
    return (list == null) ? null : list.toArray(new ProcedureInfo[0]);
  }

  /** Drops the entries older than maxAge seconds. */
  public void purge(int maxAge) {
    for (Hashtable<String, ? extends Entry<?>> map : List.of(this.schemas, this.tables, this.views, this.indexes, this.columns, this.parameters, this.procedures)) {
      // removeIf on the values view deletes the matching keys from the table itself.
      map.values().removeIf(e -> !e.fresh(maxAge));
    }
  }

  public void clear() {
    this.schemas.clear();
    this.tables.clear();
    this.views.clear();
    this.indexes.clear();
    this.columns.clear();
    this.parameters.clear();
    this.procedures.clear();
  }
}
