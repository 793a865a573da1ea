package PrilaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a chain of join cursors computes: the select expressions, then the WHERE and ON conditions and the group or
 * DISTINCT key; the HAVING condition and its operands; the ORDER BY key and its operands. The cursors register
 * their columns here, and column operands find their positions in the joined row here.
 */
public class PageRequest {
  private final List<Expression> expressions = new ArrayList<Expression>();
  private final List<Expression> having = new ArrayList<Expression>();
  private final List<Expression> order = new ArrayList<Expression>();
  private final int selectCount;
  private final ParameterSet parameters;
  private final Map<String, Integer> positions = new HashMap<String, Integer>();
  private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
  private int limit = -1;

  public PageRequest(List<Expression> select, ParameterSet parameters) {
    this.expressions.addAll(select);
    this.selectCount = select.size();
    this.parameters = parameters;
  }

  static String key(String table, String column) {
    return (table == null ? "" : table.toLowerCase() + ".") + column.toLowerCase();
  }

  public List<Expression> getExpressions() {
    return expressions;
  }

  public List<Expression> getHavingExpressions() {
    return having;
  }

  public List<Expression> getOrderExpressions() {
    return order;
  }

  public int getSelectCount() {
    return selectCount;
  }

  public ParameterSet getParameters() {
    return parameters;
  }

  public ColumnRequest getRequestedColumns() {
    return new ColumnRequest();
  }

  /** The row limit a source may apply, or -1. */
  public void setLimits(int limit, int offset) {
    this.limit = limit;
  }

  public int getLimit() {
    return limit;
  }

  public TreeMap<RowKey, RowEntry> createRowIndex(FromClause table, int offset) {
    return new TreeMap<RowKey, RowEntry>();
  }

  /** Registers the columns of a cursor's tables at their positions in the joined row. */
  public void registerColumns(boolean hasSchema, boolean hasJoin, List<FromClause> tables,
      Hashtable<String, ColumnInfo> index, ColumnInfo[] columns, int offset) {
    for (int i = 0; i < columns.length; i++) {
      while (this.columns.size() <= offset + i)
        this.columns.add(null);
      this.columns.set(offset + i, columns[i]);
      String name = columns[i].getName();
      Integer known = positions.get(key(null, name));
      positions.put(key(null, name), known == null || known == offset + i ? offset + i : -1);
      for (FromClause table : tables) {
        positions.put(key(table.getName(), name), offset + i);
        if (table.getAlias() != null)
          positions.put(key(table.getAlias(), name), offset + i);
      }
    }
  }

  public int indexOf(String table, String column) throws QueryException {
    Integer position = positions.get(key(table, column));
    if (position == null)
      throw new QueryException("Engine", "Unknown column name '{0}'.", table == null ? column : table + "." + column);
    if (position < 0)
      throw new QueryException("Engine", "Column '{0}' was specified multiple times.", column);
    return position;
  }

  public ColumnInfo getColumn(int position) {
    return columns.get(position);
  }
}
